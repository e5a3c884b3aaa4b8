/*
 * Drives the app through AppRun scripts to check reading without a network. A loaded hub comes
 * back from the cache, and each category's first articles are saved as private files named by
 * category id and article id. A failed DownloadService run writes no file and broadcasts a zero
 * result. A published app starts from the cache only while its stored last_update is recent
 * enough. freshProcess resets AppPlayer and the AppDetails statics before each test, and launch
 * reads AppDetails.appPreview, so a test that changes it must do so before calling launch.
 */
package com.evrelio.familyfictionmagazine.hubs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.webkit.WebView;
import android.widget.TextView;

import com.evrelio.familyfictionmagazine.AppRun;
import com.evrelio.familyfictionmagazine.AppPlayer;
import com.evrelio.familyfictionmagazine.AppTestRunner;
import com.evrelio.familyfictionmagazine.content.AppDetails;
import com.evrelio.familyfictionmagazine.content.DownloadService;


import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import stubs.StandIns;

/**
 * Reading without a network: the categories kept in the cache, the articles DownloadService kept
 * in private files, and the published app's 14-day grace window.
 */
@RunWith(AppTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-normal-port-xhdpi")
public class OfflineReadingTest {

    /**
     * Milliseconds in a day: 24 × 60 × 60 × 1000.
     */
    private static final long DAY = 86400000L;

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Set only by launch; readerText and every play call need launch to have run first.
     */
    private AppRun run;

    @BeforeClass
    public static void standIns() {
        StandIns.start();
    }

    /** The static state as a new process has it. */
    @Before
    public void freshProcess() {
        AppPlayer.reset();
        AppDetails.appPreview = true;
        AppDetails.appContext = app;
    }

    private void launch() throws Exception {
        run = AppRun.launch(AppDetails.appPreview);
    }

    private String readerText() {
        WebView reader = (WebView) run.shown("hubs_webview_webview");
        // Reads the HTML last passed to the reader WebView's loadDataWithBaseURL, which is how
        // article text is shown.
        return shadowOf(reader).getLastLoadDataWithBaseURL().data;
    }

    @Test
    public void aLoadedHubComesBackFromTheCacheAndItsArticlesOpenOffline() throws Exception {
        launch();
        run.play("type txtPin family", "tap OK", "wait", "offline", "away", "wait");
        assertTrue(AppDetails.loadOfflineApp);
        // Every category came back from the cache, the last one too.
        assertEquals(11, AppDetails.hubsController.count());
        assertEquals("Publisher Posts", AppDetails.hubsController.getCategoryAtIndex(10).getTitle());

        run.play("tap Short Stories", "wait", "tap Read more", "wait");
        assertTrue(readerText().contains("Every evening Nora climbed the ninety steps"));
        // A category's list shows as many of its kept articles as online, not only its first row.
        run.play("tap Back", "tap Menu", "tap Author Videos", "wait");
        assertNotNull(run.shown("Behind the cover of the summer issue"));
    }

    @Test
    public void eachCategoryKeepsItsFirstFiveArticles() throws Exception {
        launch();
        run.play("type txtPin family", "tap OK", "wait");
        // File names are category id, underscore, article id: the fifth article of category 101 is
        // kept and the sixth is not.
        assertTrue(app.getFileStreamPath("101_1005").exists());
        assertFalse(app.getFileStreamPath("101_1006").exists());
        // Categories of fewer than six articles keep theirs too.
        assertTrue(app.getFileStreamPath("102_2003").exists());
        assertTrue(app.getFileStreamPath("111_11002").exists());
    }

    @Test
    public void aFailedDownloadLeavesNoFileSoTheReaderStillGoesOnline() {
        // The download is run straight through handleIntent, with no launch, against an article
        // address whose download fails.
        Intent intent = new Intent(app, DownloadService.class)
                .putExtra(DownloadService.URL, "http://hub.magazine-platform.example/lanterntales/category/101/article/999?appkey=lt-7c41e2")
                .putExtra(DownloadService.FILENAME, "101_999");
        Robolectric.buildIntentService(DownloadService.class, intent).create().handleIntent();
        assertFalse(app.getFileStreamPath("101_999").exists());
        Intent result = shadowOf(app).getBroadcastIntents().get(0);
        // The default of -1 tells a missing extra apart from the explicit 0 that the service
        // broadcasts.
        assertEquals(0, result.getIntExtra(DownloadService.RESULT, -1));
    }

    @Test
    public void thePublishedAppReadsOfflineForFourteenDaysAfterItsLastLoad() throws Exception {
        // Switches to the published app before launch reads the flag.
        AppDetails.appPreview = false;
        launch();
        run.play("wait", "offline");

        // Started again without a connection: its hub comes from the cache.
        lastLoad(13);
        run.play("restart", "wait");
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertTrue(AppDetails.loadOfflineApp);
        assertEquals(11, AppDetails.hubsController.count());

        // Fifteen days is past the window, so the restart shows the refusal dialog.
        lastLoad(15);
        run.play("restart", "wait");
        AlertDialog refused = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(refused);
        assertTrue(refused.isShowing());
        assertEquals("The app needs an internet connection to stay up to date!",
                ((TextView) refused.findViewById(android.R.id.message)).getText().toString());
    }

    /** The last online load, days ago. */
    private void lastLoad(int days) {
        // days * DAY is computed as a long because DAY is long, so it does not overflow; commit
        // writes the value before the restart reads it.
        app.getSharedPreferences("tdi.tdiapps1671.prefs", Context.MODE_PRIVATE).edit()
                .putLong("last_update", System.currentTimeMillis() - days * DAY).commit();
    }
}

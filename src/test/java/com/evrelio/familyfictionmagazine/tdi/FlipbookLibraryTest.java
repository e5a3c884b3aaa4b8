/*
 * Opens the preview app's flipbook library before every test, then taps issues to download, pause,
 * resume, open, delete and refresh them. The tests check the screen, the files under each issue's
 * localPath and the controller's publication list. The "wait" step lets pending work finish;
 * before it, a downloading issue shows the progress bar and not its date label. issue(p, i) reads
 * AppDetails.evrelioController's current list, so a test that changes an issue's fields changes
 * what the screen then uses.
 */
package com.evrelio.familyfictionmagazine.tdi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.webkit.WebView;
import android.widget.TextView;

import com.evrelio.familyfictionmagazine.AppRun;
import com.evrelio.familyfictionmagazine.AppTestRunner;
import com.evrelio.familyfictionmagazine.activity.IssueDetailActivity;
import com.evrelio.familyfictionmagazine.content.AppDetails;

import java.io.File;
import java.util.ArrayList;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import stubs.StandIns;

/**
 * The flipbook library of the preview "family", from its Library tile: the publications and their
 * issues, an issue downloaded with its progress shown, paused, opened and deleted.
 */
@RunWith(AppTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-normal-port-xhdpi")
public class FlipbookLibraryTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private AppRun run;

    @BeforeClass
    public static void standIns() {
        StandIns.start();
    }

    /**
     * A new process with the library open: the static state reset, the code typed, a tile's
     * article list opened, Home in the side panel, then Library tapped.
     */
    @Before
    public void openTheLibrary() throws Exception {
        // Passing true launches the preview build, which takes the typed code to load the hub
        // whose tiles the script then taps.
        run = AppRun.launch(true);
        run.play("type txtPin family", "tap OK", "wait", "tap Short Stories", "wait",
                "tap expand_button", "tap Home", "wait", "tap Library", "wait");
    }

    private TdiIssue issue(int publication, int issue) {
        // Looked up again on every call, so after a refresh it returns the issue objects that are
        // current at that point.
        return AppDetails.evrelioController.getPublications().get(publication).issues.get(issue);
    }

    @Test
    public void anIssueIsDownloadedOpenedAndDeleted() throws Exception {
        assertNotNull(run.shown("Lantern Tales Kids"));
        // The issue's folder is fixed before the download, so the later existence checks look at
        // the same place.
        File issue = new File(issue(0, 0).localPath);

        run.play("tap Autumn 2024");
        // While the download runs the progress bar shows and the date label is still absent; after
        // wait the date label replaces it.
        assertNotNull(run.shown("tdi_progressbar"));
        assertNull(run.shown("2024-09-01"));
        run.play("wait");
        assertNotNull(run.shown("2024-09-01"));
        // A non-empty page image shows that the download actually wrote the issue's files.
        assertTrue(new File(issue, "files/pages/large/3.jpg").length() > 0);

        run.play("tap Autumn 2024");
        // A tap on a downloaded issue opens it in IssueDetailActivity instead of downloading it
        // again.
        assertTrue(run.current() instanceof IssueDetailActivity);
        WebView page = (WebView) run.shown("issue_detail");
        // The issue loads from its local index.html through a file URL.
        assertEquals("file://" + issue.getPath() + "/index.html", shadowOf(page).getLastLoadedUrl());

        // A long press opens the issue's dialog, and Delete removes the whole folder.
        run.play("back", "hold Autumn 2024", "dialog Delete");
        assertFalse(issue.exists());
        // Not downloaded any more: a tap downloads it again instead of opening it.
        run.play("tap Autumn 2024");
        assertNotNull(run.shown("tdi_progressbar"));
    }

    @Test
    public void aTapWhileDownloadingPausesAndTheNextGoesOn() throws Exception {
        // The second tap comes before wait, so it pauses the download that the first tap started.
        run.play("tap Summer 2024", "tap Summer 2024", "wait");
        assertEquals("Paused", ((TextView) run.shown("Paused")).getText().toString());
        // No index.html means the paused download did not complete.
        assertFalse(new File(issue(0, 1).localPath, "index.html").exists());

        run.play("tap Summer 2024", "wait");
        assertNotNull(run.shown("2024-06-01"));
        assertTrue(new File(issue(0, 1).localPath, "index.html").exists());
    }

    @Test
    public void aFailedDownloadSaysSoAndIsLeftPaused() throws Exception {
        // Replacing the url of the live issue object makes the next download fail.
        issue(0, 2).url = "http://files.magazine-platform.example/issues/lantern-tales/withdrawn/";
        run.play("tap Spring 2024", "wait");
        assertEquals("The issue could not be downloaded.", ShadowToast.getTextOfLatestToast());
        assertNotNull(run.shown("Paused"));
    }

    @Test
    public void offlineAnIssueNotDownloadedAsksForTheInternet() throws Exception {
        // The tap comes after going offline, so the issue asks for a connection instead of
        // starting a download.
        run.play("offline", "tap Summer 2024");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("An internet connection is needed to download this issue.",
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        assertNull(run.shown("tdi_progressbar"));
    }

    @Test
    public void aRefreshListsEachIssueOnceNewestFirst() throws Exception {
        run.play("tap Autumn 2024", "wait");
        // The inline refresh runs synchronously, so the list is already rebuilt when it is read
        // below.
        AppDetails.evrelioController.refreshLibrariesInline();
        ArrayList<TdiIssue> issues = AppDetails.evrelioController.getPublications().get(0).issues;
        // Three issues after the refresh, so the downloaded one is not listed twice; newest first
        // is the expected order.
        assertEquals(3, issues.size());
        assertEquals("Autumn 2024", issues.get(0).title);
        assertEquals("Summer 2024", issues.get(1).title);
        assertEquals("Spring 2024", issues.get(2).title);
        // The downloaded issue stays downloaded.
        assertEquals(TdiIssue.DOWNLOAD_STATE.DOWNLOADED, issue(0, 0).downloadState);
    }

    @Test
    public void aRefreshEndingWithoutTheHomeScreenOrAHubLeavesTheLibraryShown() throws Exception {
        // The home screen is gone and the app has no hub when the refresh ends.
        AppDetails.homeScreenFragment = null;
        AppDetails.pagerAdatper = null;
        AppDetails.setHub("", "");
        AppDetails.evrelioController.refreshLibrariesAsync();
        run.play("wait");
        assertNotNull(run.shown("Autumn 2024"));
    }
}

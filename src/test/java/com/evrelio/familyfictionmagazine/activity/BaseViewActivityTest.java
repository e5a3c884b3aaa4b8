/*
 * Plays whole launches of the main window through AppRun and checks it through the static
 * AppDetails fields, the splash layout's visibility, toasts and dialogs. A preview launch reaches
 * a BaseViewActivity only after a code is typed, while launch(false) goes there straight away;
 * "wait" lets loading finish and hides the splash. Some tests change stored profiles directly,
 * then play "restart" to see what the next start reads back.
 */
package com.evrelio.familyfictionmagazine.activity;

import com.evrelio.familyfictionmagazine.AppRun;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.ImageView;

import com.evrelio.familyfictionmagazine.AppTestRunner;
import com.evrelio.familyfictionmagazine.R;
import com.evrelio.familyfictionmagazine.builder.PreviewManager;
import com.evrelio.familyfictionmagazine.content.AppDetails;

import java.util.Arrays;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import stubs.StandIns;

/**
 * The main window's jobs from the README's start: the launch, a preview code's profile and hub,
 * the home screen's chooser, ended previews, the retry dialog, and a new start.
 */
@RunWith(AppTestRunner.class)
@Config(qualifiers = AppRun.PHONE)
public class BaseViewActivityTest {

    /**
     * The toast expected for any preview whose end date has passed, whether it is refused on load,
     * in the chooser or at start.
     */
    private static final String EXPIRED = "This preview has expired.";

    @BeforeClass
    public static void standIns() {
        StandIns.start();
    }

    /**
     * Reads the static baseViewController, so the launch must already have made the main window;
     * true while the splash layout is VISIBLE.
     */
    private static boolean splashShown() {
        return AppDetails.baseViewController.findViewById(R.id.splash_screen_layout).getVisibility() == View.VISIBLE;
    }

    @Test
    public void thePreviewAppOpensOnTheSplashScreenThenTheForm() throws Exception {
        AppRun app = AppRun.launch(true);
        // The splash check passing while the form is current shows that the main window was made
        // first and then handed over to the form.
        assertTrue(splashShown());
        assertTrue(app.current() instanceof AppForm);
        assertNotNull(app.shown("txtPin"));
    }

    @Test
    public void thePublishedAppOpensOnTheSplashScreenThenItsOwnHub() throws Exception {
        AppRun app = AppRun.launch(false);
        assertTrue(app.current() instanceof BaseViewActivity);
        // Right after launch, before any "wait", the splash is still up.
        assertTrue(splashShown());
        app.play("wait");
        assertNotNull(app.shown("Short Stories"));
        assertFalse(splashShown());
        // The published app has no chooserButton, so it offers no switch to other previews.
        assertNull(app.shown("chooserButton"));
        assertEquals(Arrays.asList("Lantern Tales Magazine"), AppDetails.profileList);
    }

    @Test
    public void aPreviewCodeLoadsItsProfileAndItsHub() throws Exception {
        AppRun app = AppRun.launch(true);
        // Spaces are dropped from the code.
        app.play("type txtPin fam ily", "tap OK");
        assertTrue(app.current() instanceof BaseViewActivity);
        // Right after OK the main window shows its splash until the profile has loaded.
        assertTrue(splashShown());
        app.play("wait");
        assertEquals(Arrays.asList("Lantern Tales Preview"), AppDetails.profileList);
        // The app key and hub code come from the loaded profile, not from the typed code.
        assertEquals("lt-7c41e2", AppDetails.appkey);
        assertEquals("lanterntales", AppDetails.hubsCode);
        assertNotNull(app.shown("Short Stories"));
        assertFalse(splashShown());
        // Its side panel's divider colour, and its home screen image from the cache.
        ColorDrawable divider = (ColorDrawable) app.current().findViewById(R.id.menu_title_divider).getBackground();
        // The colour is compared as a parsed int, so the expected value doesn't depend on how the
        // hex string is written.
        assertEquals(Color.parseColor("#D98AAE"), divider.getColor());
        assertNotNull(((ImageView) app.shown("homescreen_background")).getDrawable());
    }

    @Test
    public void theHomeScreenChooserOpensClosesPicksAndAdds() throws Exception {
        AppRun app = AppRun.launch(true);
        app.play("type txtPin family", "tap OK", "wait", "tap Previews", "tap Add an app",
                "type txtPin travel", "tap OK", "wait");
        // Journeys is a tile of the travel preview, so the second code is the one now shown.
        assertNotNull(app.shown("Journeys"));

        app.play("tap Previews");
        assertNotNull(app.shown("Roamwell Family"));
        app.play("tap Close");
        assertNull(app.shown("pfListView"));

        app.play("tap Previews", "tap Lantern Tales Preview", "wait");
        // Picking the other row closes the list and switches hubsCode back to the family preview's
        // hub.
        assertNull(app.shown("pfListView"));
        assertNotNull(app.shown("Short Stories"));
        assertEquals("lanterntales", AppDetails.hubsCode);

        app.play("tap Previews", "tap Add an app");
        // Add an app goes back to the form, not to a hub.
        assertTrue(app.current() instanceof AppForm);
    }

    @Test
    public void anEndedPreviewIsRefusedAndLeavesNoTrace() throws Exception {
        AppRun app = AppRun.launch(true);
        app.play("type txtPin ended", "tap OK", "wait");
        assertEquals(EXPIRED, ShadowToast.getTextOfLatestToast());
        assertTrue(app.current() instanceof AppForm);
        // Nothing is kept for the ended code, so the chooser later lists only the travel preview.
        assertEquals(0, AppDetails.designProfiles.size());

        // The next code's row in the list is that code's design.
        app.play("type txtPin travel", "tap OK", "wait", "tap Previews", "tap Roamwell Family", "wait");
        // Still only the one toast from the ended code: loading travel and picking it from the
        // list add none.
        assertEquals(1, ShadowToast.shownToastCount());
        assertNotNull(app.shown("Journeys"));
    }

    @Test
    public void aStoredPreviewThatHasEndedSinceIsRefusedInTheChooserAndAtStart() throws Exception {
        AppRun app = AppRun.launch(true);
        app.play("type txtPin family", "tap OK", "wait", "tap Previews", "tap Add an app",
                "type txtPin travel", "tap OK", "wait");
        // Time passes: the shown travel preview ends, then family as well.
        AppDetails.designProfiles.get(1).p_endDate = "1";
        // Index 1 is travel, loaded second and on screen; its end date was changed only in memory,
        // and picking its row now refuses it.
        app.play("tap Previews", "tap Roamwell Family", "wait");
        assertEquals(EXPIRED, ShadowToast.getTextOfLatestToast());
        // The refused preview is dropped from profileList, leaving only the family preview.
        assertEquals(Arrays.asList("Lantern Tales Preview"), AppDetails.profileList);

        AppDetails.designProfiles.get(0).p_endDate = "1";
        // Stores the changed end dates, because restart reads the previews from storage, not from
        // memory.
        BaseViewActivity.savePreviews(RuntimeEnvironment.getApplication());
        app.play("restart");
        // The restart adds a second expired toast, drops the last stored preview and falls back to
        // the form with none left.
        assertEquals(2, ShadowToast.shownToastCount());
        assertTrue(app.current() instanceof AppForm);
        assertEquals(0, AppDetails.designProfiles.size());
    }

    @Test
    public void aProfileThatCannotBeReadOffersRetryWhichLoadsItAgain() throws Exception {
        AppRun app = AppRun.launch(true);
        app.play("type txtPin broken", "tap OK", "wait");
        AlertDialog first = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Invalid server response.", AppRun.dialog());
        assertEquals(0, AppDetails.designProfiles.size());

        app.play("dialog Retry", "wait");
        // Retry builds a new dialog instead of showing the first one again, and the loader still
        // points at the broken code's profile.
        assertNotSame(first, ShadowAlertDialog.getLatestAlertDialog());
        assertEquals("Invalid server response.", AppRun.dialog());
        assertTrue(PreviewManager.loadingProfileURL.endsWith("/profiles/broken.json"));

        app.play("dialog Cancel");
        // Cancel closes the dialog and leaves the form current with nothing stored.
        assertTrue(app.current() instanceof AppForm);
        assertEquals(0, AppDetails.designProfiles.size());
    }

    @Test
    public void aNewStartBringsBackTheStoredPreviews() throws Exception {
        AppRun app = AppRun.launch(true);
        app.play("type txtPin family", "tap OK", "wait", "tap Previews", "tap Add an app",
                "type txtPin travel", "tap OK", "wait", "restart");
        // The last preview shown, from what was stored: no form, its splash screen.
        assertTrue(app.current() instanceof BaseViewActivity);
        // ss_tv1 is the splash text, here the travel preview's, read before any wait, so it comes
        // from what was stored.
        assertEquals("Go somewhere together", app.text("ss_tv1"));
        app.play("wait");
        assertNotNull(app.shown("Journeys"));
        app.play("tap Previews");
        assertNotNull(app.shown("Lantern Tales Preview"));
        // Both stored previews are listed again after the restart.
        assertNotNull(app.shown("Roamwell Family"));
    }

    @Test
    public void theMainWindowMadeAgainFromItsSavedStateShowsTheHomeScreen() throws Exception {
        AppRun app = AppRun.open(AppRun.PHONE);
        // recreate() has the activity made again from its saved state, as the system would.
        app.activity().recreate();
        // The first wait makes the window again, the second lets its libraries load.
        app.play("wait", "wait");
        assertNotNull(app.shown("Library"));
        assertNotNull(app.shown("Short Stories"));
    }

    @Test
    public void aNewStartOfThePublishedAppBringsBackItsProfile() throws Exception {
        AppRun app = AppRun.launch(false);
        app.play("wait", "restart");
        // Before anything is fetched.
        assertEquals(Arrays.asList("Lantern Tales Magazine"), AppDetails.profileList);
        assertEquals("Stories to read together", app.text("ss_tv1"));
        app.play("wait");
        assertNotNull(app.shown("Short Stories"));
    }
}

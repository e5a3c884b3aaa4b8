/*
 * Drives the preview code form through AppRun script lines and checks the outcome through toasts,
 * the static AppDetails lists, the open dialog and which activity is current. Each test starts
 * from AppRun.launch(true), so the form is the first screen, and later steps in a test depend on
 * the profiles its earlier lines loaded.
 */
package com.evrelio.familyfictionmagazine.activity;

import com.evrelio.familyfictionmagazine.AppRun;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.evrelio.familyfictionmagazine.AppTestRunner;
import com.evrelio.familyfictionmagazine.content.AppDetails;

import java.util.Arrays;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import stubs.StandIns;

/**
 * The preview form's jobs: codes that can't load, its list of stored previews, and its help.
 */
@RunWith(AppTestRunner.class)
@Config(qualifiers = AppRun.PHONE)
public class AppFormTest {

    /**
     * Runs once, before any of this class's tests launches the app.
     */
    @BeforeClass
    public static void standIns() {
        StandIns.start();
    }

    @Test
    public void aCodeThatCannotLoadKeepsTheFormWithItsToast() throws Exception {
        AppRun app = AppRun.launch(true);
        // Tapping OK with nothing typed is treated like an unknown code and gives the same toast.
        app.play("tap OK");
        assertEquals("Could not find app", ShadowToast.getTextOfLatestToast());
        app.play("type txtPin nosuchcode", "tap OK");
        // The count of 2 shows that each failed OK adds its own toast.
        assertEquals(2, ShadowToast.shownToastCount());
        assertEquals("Could not find app", ShadowToast.getTextOfLatestToast());
        // "offline" is played before the code, so even a code that loads elsewhere fails here.
        app.play("offline", "type txtPin family", "tap OK", "wait");
        assertEquals("An internet connection is needed to load an app.", ShadowToast.getTextOfLatestToast());
        assertTrue(app.current() instanceof AppForm);
        // None of the three failures leaves a design profile behind.
        assertEquals(0, AppDetails.designProfiles.size());
    }

    @Test
    public void theFormsListOpensClosesPicksRefreshesAndDeletes() throws Exception {
        AppRun app = AppRun.launch(true);
        // Loads travel first and family second, going back to the form through the chooser's Add
        // an app row between them, so the list has two rows.
        app.play("type txtPin travel", "tap OK", "wait", "tap Previews", "tap Add an app",
                "type txtPin family", "tap OK", "wait", "tap Previews", "tap Add an app");

        app.play("tap Previews");
        assertNotNull(app.shown("Roamwell Family"));
        assertNotNull(app.shown("Lantern Tales Preview"));
        app.play("tap Close");
        // pfListView no longer shown means Close dismissed the chooser list.
        assertNull(app.shown("pfListView"));
        app.play("tap Previews", "tap Add an app");
        assertNotNull(app.shown("txtPin"));

        // The dialog gives the days left of the row's preview (travel's 5), not of the one shown.
        app.play("tap Previews", "tap ch_delete");
        assertEquals("This preview has 5 days left. Delete it?", AppRun.dialog());
        app.play("dialog Cancel");
        assertNotNull(app.shown("Roamwell Family"));

        // Picking a row loads that preview in the main window, whose Journeys tile then shows.
        app.play("tap Roamwell Family", "wait");
        assertTrue(app.current() instanceof BaseViewActivity);
        assertNotNull(app.shown("Journeys"));

        // A refresh of the preview shown closes the form on it again.
        app.play("tap Previews", "tap Add an app", "tap Previews", "tap Refresh", "wait");
        assertTrue(app.current() instanceof BaseViewActivity);
        assertNotNull(app.shown("Journeys"));

        // After OK on the delete dialog the travel row is gone from the list at once and the other
        // row stays.
        app.play("tap Previews", "tap Add an app", "tap Previews", "tap ch_delete", "dialog OK");
        assertNull(app.shown("Roamwell Family"));
        assertNotNull(app.shown("Lantern Tales Preview"));
        // The deletion was stored.
        app.play("restart", "wait");
        // On restart only the remaining profile is read back from storage, and its tiles show.
        assertEquals(Arrays.asList("Lantern Tales Preview"), AppDetails.profileList);
        assertNotNull(app.shown("Short Stories"));
    }

    @Test
    public void helpOpensTheInstructionsPage() throws Exception {
        AppRun app = AppRun.launch(true);
        app.play("tap What is a preview code?");
        String screen = app.screen();
        // The help link leaves the app as a VIEW intent to an https address ending in the
        // instructions page.
        assertTrue(screen, screen.contains("sent to another app: VIEW https://"));
        assertTrue(screen, screen.contains("/app-portal-instructions.html"));
    }
}

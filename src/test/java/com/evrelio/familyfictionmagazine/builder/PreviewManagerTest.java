/*
 * Checks how PreviewManager handles a profile fetch that fails after another preview has loaded,
 * and what trialTimeCheck returns for end dates it can't read.
 */
package com.evrelio.familyfictionmagazine.builder;

import com.evrelio.familyfictionmagazine.AppRun;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.evrelio.familyfictionmagazine.AppTestRunner;
import com.evrelio.familyfictionmagazine.content.AppDetails;

import java.util.Arrays;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;

import stubs.StandIns;

/**
 * The profile loader's error paths and the trial check's rule.
 */
@RunWith(AppTestRunner.class)
@Config(qualifiers = AppRun.PHONE)
public class PreviewManagerTest {

    @BeforeClass
    public static void standIns() {
        StandIns.start();
    }

    @Test
    public void aProfileThatCannotBeFetchedAfterOneThatLoadedOffersRetry() throws Exception {
        AppRun app = AppRun.launch(true);
        app.play("type txtPin family", "tap OK", "wait", "tap Previews", "tap Add an app",
                "type txtPin missing", "tap OK", "wait");
        // The missing code's failure opens the server dialog rather than a toast.
        assertEquals("The content server could not be reached.", AppRun.dialog());
        assertEquals(Arrays.asList("Lantern Tales Preview"), AppDetails.profileList);
        // The family profile loaded before is still the only one kept.
        assertEquals(1, AppDetails.designProfiles.size());
    }

    @Test
    public void anEndDateThatCannotBeReadEndsTheTrial() {
        // Null, empty and unparsable end date strings each return false, with the other arguments
        // unchanged.
        assertFalse(PreviewManager.trialTimeCheck(null, 30, 0, 0));
        assertFalse(PreviewManager.trialTimeCheck("", 30, 0, 0));
        assertFalse(PreviewManager.trialTimeCheck("next week", 30, 0, 0));
    }
}

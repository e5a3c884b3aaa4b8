/*
 * Opens the family preview, switches to the Library's flipbook view and taps its side panel rows,
 * checking whether the panel is open and which analytics hits were sent. The hit list is cleared
 * before each test and AppRun's static state reset after it.
 */
package com.evrelio.familyfictionmagazine.helper;

import com.evrelio.familyfictionmagazine.AppRun;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import com.evrelio.familyfictionmagazine.AppTestRunner;
import com.evrelio.familyfictionmagazine.R;
import com.evrelio.familyfictionmagazine.activity.BaseViewActivity;
import com.google.android.gms.analytics.Tracker;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;

import stubs.StandIns;

/**
 * The side panel in flipbook mode, where its rows are the library's publications.
 */
@RunWith(AppTestRunner.class)
public class BaseSidePanelAdapterTest {

    @BeforeClass
    public static void standIns() {
        StandIns.start();
    }

    @Before
    public void noHits() {
        // sentHits is shared by all tests; clearing it lets the contains checks see only this
        // test's hits.
        Tracker.sentHits.clear();
    }

    @After
    public void forTheNextTests() {
        // Puts the static state back so the next test classes start as a new process would.
        AppRun.reset();
    }

    @Test
    public void aPublicationRowScrollsTheLibraryAndClosesThePanel() throws Exception {
        AppRun app = AppRun.open(AppRun.PHONE);
        BaseViewActivity a = app.activity();
        app.play("tap Library", "wait", "tap expand_button");
        // Row 1's letter icon is the first letter of that publication's name.
        assertEquals("L", ((TextView) a.listView.getChildAt(1).findViewById(R.id.textIcon)).getText().toString());
        assertTrue(a.sliding_pane_layout.isOpen());

        app.play("tap Lantern Tales Kids");
        // A publication row closes the panel as well as scrolling the library.
        assertFalse(a.sliding_pane_layout.isOpen());
        assertTrue(Tracker.sentHits.toString().contains("action=item_sidepanel_pressed, screen=menu_view, label=Section id: "));
        assertTrue(Tracker.sentHits.toString().contains("Section name: Lantern Tales Kids"));
    }
}

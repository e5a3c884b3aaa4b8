package com.evrelio.familyfictionmagazine.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.SlidingDrawer;

import com.evrelio.familyfictionmagazine.AppTestRunner;
import com.evrelio.familyfictionmagazine.R;
import com.evrelio.familyfictionmagazine.builder.DesignProfile;
import com.evrelio.familyfictionmagazine.builder.PreviewApp;
import com.evrelio.familyfictionmagazine.content.AppDetails;

import java.util.ArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

/**
 * The main window without the network: what it stores and restores, the trial check at start and
 * in the chooser, the retry dialog, the home screen and panels, and rotation. Background tasks are
 * held, so no hub or library is loaded.
 */
@RunWith(AppTestRunner.class)
public class BaseViewActivityTest {

    private static final long DAY = 86400000L;

    @Before
    public void setUp() {
        ShadowPausedAsyncTask.overrideExecutor(new PausedExecutorService());
        freshProcess();
    }

    @After
    public void tearDown() {
        AppDetails.appPreview = true;
        AppDetails.baseViewController = null;
        AppDetails.homeScreenFragment = null;
        AppDetails.pagerAdatper = null;
    }

    /** The static state as a new process has it; the stored prefs stay. */
    private void freshProcess() {
        AppDetails.designProfiles = new ArrayList<DesignProfile>();
        AppDetails.profileList = new ArrayList<String>();
        AppDetails.noDesignProfiles = 0;
        AppDetails.hubsController = null;
        AppDetails.homeScreenFragment = null;
        AppDetails.pagerAdatper = null;
        AppDetails.loadedProdApp = false;
        AppDetails.appContext = RuntimeEnvironment.getApplication();
    }

    private void store(String name, String url, long endDate) {
        DesignProfile p = new DesignProfile();
        p.p_appName = name;
        p.origURL = url;
        p.p_endDate = "" + endDate;
        AppDetails.designProfiles.add(p);
        AppDetails.profileList.add(name);
        AppDetails.noDesignProfiles = AppDetails.designProfiles.size();
    }

    private static String started(Activity a) {
        Intent next = shadowOf(a).getNextStartedActivity();
        return next == null ? null : next.getComponent().getClassName();
    }

    @Test
    public void withNoStoredPreviewTheFormOpens() {
        BaseViewActivity a = Robolectric.buildActivity(BaseViewActivity.class).setup().get();
        assertEquals(AppForm.class.getName(), started(a));
        assertSame(a, AppDetails.baseViewController);
        assertNotNull(AppDetails.sidePanelAdapter);
        assertNotNull(AppDetails.evrelioController);
        assertEquals(View.GONE, a.findViewById(R.id.slidingDrawer).getVisibility());
    }

    @Test
    public void theStoredPreviewComesBackUnlessItHasEnded() {
        store("Live", "u1", System.currentTimeMillis() + DAY);
        store("Ended", "u2", System.currentTimeMillis() - DAY);
        // Stored with the first one on screen.
        BaseViewActivity.savePreviews(RuntimeEnvironment.getApplication());
        freshProcess();
        Robolectric.buildActivity(BaseViewActivity.class).setup();
        assertNull(started(AppDetails.baseViewController));
        assertEquals(2, AppDetails.noDesignProfiles);
        assertEquals("Ended", AppDetails.profileList.get(1));

        // Stored with the ended one on screen: refused at start.
        PreviewApp.getInstance().setCurrentProfile(1);
        freshProcess();
        BaseViewActivity a = Robolectric.buildActivity(BaseViewActivity.class).setup().get();
        assertEquals("This preview has expired.", ShadowToast.getTextOfLatestToast());
        assertEquals(AppForm.class.getName(), started(a));
        assertEquals(1, AppDetails.noDesignProfiles);
        assertEquals("Live", AppDetails.profileList.get(0));
        assertEquals("u1", AppDetails.designProfiles.get(0).origURL);

        // The refusal was stored as well.
        freshProcess();
        Robolectric.buildActivity(BaseViewActivity.class).setup();
        assertEquals(1, AppDetails.noDesignProfiles);
    }

    @Test
    public void theChooserListsLoadsAndRefuses() {
        store("Live", "u1", System.currentTimeMillis() + DAY);
        store("Ended", "u2", System.currentTimeMillis() - DAY);
        BaseViewActivity.savePreviews(RuntimeEnvironment.getApplication());
        freshProcess();
        BaseViewActivity a = Robolectric.buildActivity(BaseViewActivity.class).setup().get();
        SlidingDrawer chooser = (SlidingDrawer) a.findViewById(R.id.slidingDrawer);
        ListView list = (ListView) chooser.findViewById(R.id.pfListView);

        a.openChooser(null);
        assertEquals(View.VISIBLE, chooser.getVisibility());
        assertTrue(chooser.isOpened());
        assertEquals(2, list.getAdapter().getCount());

        list.performItemClick(null, 1, 1);
        assertEquals(View.GONE, chooser.getVisibility());
        assertEquals("This preview has expired.", ShadowToast.getTextOfLatestToast());
        assertEquals(1, list.getAdapter().getCount());

        a.openChooser(null);
        list.performItemClick(null, 0, 0);
        assertEquals(View.VISIBLE, a.findViewById(R.id.splash_screen_layout).getVisibility());
        a.hideSplashScreen();
        assertEquals(View.GONE, a.findViewById(R.id.splash_screen_layout).getVisibility());

        a.openChooser(null);
        a.findViewById(R.id.closePanelButton).performClick();
        assertEquals(View.GONE, chooser.getVisibility());
        a.openChooser(null);
        a.findViewById(R.id.addAppButton).performClick();
        assertEquals(AppForm.class.getName(), started(a));
    }

    @Test
    public void theRetryDialogRetriesOrGoesBackToTheForm() {
        BaseViewActivity a = Robolectric.buildActivity(BaseViewActivity.class).setup().get();
        started(a);
        BaseViewActivity.showRetryDialog(null, "http://profiles.magazine-platform.example/profiles/family.json");
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(d.isShowing());
        d.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(AppForm.class.getName(), started(a));

        BaseViewActivity.showRetryDialog("{}", "http://profiles.magazine-platform.example/profiles/family.json");
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void thePublishedProfileComesBackFromTheAppPrefs() {
        AppDetails.appPreview = false;
        store("Published", "p", System.currentTimeMillis() + DAY);
        BaseViewActivity.saveApp(RuntimeEnvironment.getApplication());
        assertNotNull(RuntimeEnvironment.getApplication().getSharedPreferences("tdi.tdiapps1671.prefs", 0).getString("profiles", null));
        freshProcess();
        BaseViewActivity a = Robolectric.buildActivity(BaseViewActivity.class).setup().get();
        assertNull(started(a));
        assertEquals(1, AppDetails.noDesignProfiles);
        assertEquals("Published", AppDetails.profileList.get(0));
        assertTrue(AppDetails.loadedProdApp);
    }

    @Test
    public void screensPanelsAndRotation() {
        ActivityController<BaseViewActivity> c = Robolectric.buildActivity(BaseViewActivity.class).setup();
        BaseViewActivity a = c.get();
        a.hideHomeScreen();
        assertEquals(View.GONE, a.findViewById(R.id.pagerPanel).getVisibility());
        assertFalse(AppDetails.showPager);
        a.findViewById(R.id.home_frame).performClick();
        assertEquals(View.VISIBLE, a.findViewById(R.id.pagerPanel).getVisibility());
        assertTrue(AppDetails.showPager);

        a.showWebPanel();
        assertTrue(AppDetails.showWebView);
        a.hideWebPanel();
        assertFalse(AppDetails.showWebView);

        a.pauseRotate();
        a.pauseRotate();
        assertFalse(a.getRequestedOrientation() == -1);
        a.continueRotate();
        assertEquals(-1, a.getRequestedOrientation());

        RuntimeEnvironment.setQualifiers("+land");
        c.configurationChange();
        assertTrue(AppDetails.landscape);
        RuntimeEnvironment.setQualifiers("+port");
        c.configurationChange();
        assertFalse(AppDetails.landscape);

        a.closeApp();
        assertTrue(a.isFinishing());
    }
}

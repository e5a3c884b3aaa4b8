package com.evrelio.familyfictionmagazine.content;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.evrelio.familyfictionmagazine.AppTestRunner;
import com.evrelio.familyfictionmagazine.builder.DesignProfile;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import stubs.StandIns;

import java.io.File;
import java.util.Map;

/**
 * AppDetails' helpers, the device flags it works out, and the analytics stand-in behind
 * GoogleAnalyticsHelper.
 */
@RunWith(AppTestRunner.class)
public class AppDetailsTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void previewCodesGiveTheirProfileUrlOrVoid() {
        StandIns.start();
        assertEquals("http://profiles.magazine-platform.example/profiles/family.json",
                AppDetails.requestProfile("family"));
        assertEquals("void", AppDetails.requestProfile("nosuchcode"));
    }

    @Test
    @Config(qualifiers = "w360dp-h640dp-normal-port-xhdpi")
    public void aPhoneInPortrait() {
        AppDetails.setDeviceFlags(context);
        assertFalse(AppDetails.isTablet);
        assertFalse(AppDetails.is7inchTablet);
        assertFalse(AppDetails.is10inch);
        assertFalse(AppDetails.landscape);
        assertEquals(720, AppDetails.screenWidth);
    }

    @Test
    @Config(qualifiers = "w1280dp-h800dp-xlarge-land-mdpi")
    public void aTenInchTabletInLandscape() {
        AppDetails.setDeviceFlags(context);
        assertTrue(AppDetails.isTablet);
        assertFalse(AppDetails.is7inchTablet);
        assertTrue(AppDetails.is10inch);
        assertTrue(AppDetails.landscape);
        assertEquals(1280, AppDetails.screenWidth);
    }

    @Test
    @Config(qualifiers = "w960dp-h600dp-large-land-mdpi")
    public void aSevenInchTablet() {
        AppDetails.setDeviceFlags(context);
        assertTrue(AppDetails.isTablet);
        assertTrue(AppDetails.is7inchTablet);
        assertFalse(AppDetails.is10inch);
    }

    @Test
    public void localisedImagesPointWhereTheDownloaderSavesThem() throws Exception {
        AppDetails.appContext = context;
        File article = new File(context.getCacheDir(), "photo.png");
        String url = "http://files.magazine-platform.example/images/photo.jpg";
        assertEquals(article.getPath(), AppDetails.localiseImage(url, true));
        assertTrue(article.createNewFile());
        assertEquals("articleStored:" + article.getPath(), AppDetails.localiseImage(url, true));

        File appImage = new File(context.getCacheDir(), "0123abcd.png");
        assertEquals(appImage.getPath(), AppDetails.localiseAppImage("0123abcd", "0123abcd", true));
        assertTrue(appImage.createNewFile());
        assertEquals("articleStored:" + appImage.getPath(),
                AppDetails.localiseAppImage("0123abcd", "0123abcd", true));
    }

    @Test
    public void profilesSurviveSerialization() throws Exception {
        DesignProfile profile = new DesignProfile();
        profile.p_appName = "Family Fiction";
        profile.p_daysRemaining = 30;
        DesignProfile back = (DesignProfile) AppDetails.deserialize(AppDetails.serialize(profile));
        assertEquals("Family Fiction", back.p_appName);
        assertEquals(30, back.p_daysRemaining);
        assertEquals("", back.ss_tagLine);
    }

    @Test
    public void analyticsHitsAreRecorded() {
        GoogleAnalyticsHelper app = (GoogleAnalyticsHelper) context;
        Tracker tracker = app.getTracker(GoogleAnalyticsHelper.TrackerName.APP_TRACKER);
        assertSame(tracker, app.getTracker(GoogleAnalyticsHelper.TrackerName.APP_TRACKER));

        int before = Tracker.sentHits.size();
        tracker.setScreenName("preview_screen");
        tracker.send(new HitBuilders.EventBuilder()
                .setCategory("Preview Action").setAction("preview_list_opened").setLabel("").build());
        Map<String, String> hit = Tracker.sentHits.get(before);
        assertEquals("event", hit.get("type"));
        assertEquals("preview_list_opened", hit.get("action"));
        assertEquals("preview_screen", hit.get("screen"));
    }
}

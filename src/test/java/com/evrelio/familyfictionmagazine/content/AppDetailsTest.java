/*
 * Sets Robolectric qualifiers for each device and reads the flags and pixel width that
 * AppDetails.setDeviceFlags derives from them, then checks how localiseImage and localiseAppImage
 * turn a URL or key into a path in the cache folder, with or without the stored prefix.
 */
package com.evrelio.familyfictionmagazine.content;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.evrelio.familyfictionmagazine.AppTestRunner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

/**
 * The device flags that the screens' layouts rest on, and where images are found in the cache.
 */
@RunWith(AppTestRunner.class)
public class AppDetailsTest {

    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * The qualifiers must be set first, since setDeviceFlags reads the configuration current at
     * the call.
     */
    private void device(String qualifiers) {
        RuntimeEnvironment.setQualifiers(qualifiers);
        AppDetails.setDeviceFlags(context);
    }

    @Test
    public void phonesSevenInchAndTenInchTabletsAreToldApart() {
        device("w360dp-h640dp-normal-port-xhdpi");
        assertFalse(AppDetails.isTablet || AppDetails.is7inchTablet || AppDetails.is10inch || AppDetails.landscape);
        // 360dp at xhdpi's density of 2 gives 720 pixels.
        assertEquals(720, AppDetails.screenWidth);

        device("w960dp-h600dp-large-land-mdpi");
        // A large 960dp by 600dp screen counts as a seven inch tablet, here held sideways.
        assertTrue(AppDetails.isTablet && AppDetails.is7inchTablet && AppDetails.landscape);
        assertFalse(AppDetails.is10inch);

        device("w1280dp-h800dp-xlarge-land-mdpi");
        assertTrue(AppDetails.isTablet && AppDetails.is10inch);
        assertFalse(AppDetails.is7inchTablet);
        // 1280dp at mdpi's density of 1 stays 1280 pixels.
        assertEquals(1280, AppDetails.screenWidth);
    }

    @Test
    public void anImageIsMarkedStoredOnceItsFileIsInTheCache() throws Exception {
        // The localise methods find the cache folder through appContext, so it is set first.
        AppDetails.appContext = context;
        File article = new File(context.getCacheDir(), "photo.png");
        String url = "http://files.magazine-platform.example/images/photo.jpg";
        // Before the file exists, the jpg URL maps to a png path under the same base name, with no
        // prefix.
        assertEquals(article.getPath(), AppDetails.localiseImage(url, true));
        assertTrue(article.createNewFile());
        // Once the file is there, the same call adds the articleStored: prefix.
        assertEquals("articleStored:" + article.getPath(), AppDetails.localiseImage(url, true));

        File appImage = new File(context.getCacheDir(), "0123abcd.png");
        assertTrue(appImage.createNewFile());
        // An app image key maps to the key plus .png in the cache, prefixed once that file exists.
        assertEquals("articleStored:" + appImage.getPath(), AppDetails.localiseAppImage("0123abcd", "0123abcd", true));
    }
}

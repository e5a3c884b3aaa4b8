package com.evrelio.familyfictionmagazine.activity;

import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.view.View;
import android.widget.TextView;

import com.evrelio.familyfictionmagazine.AppPlayer;
import com.evrelio.familyfictionmagazine.ScreenPrinter;
import com.evrelio.familyfictionmagazine.builder.DesignProfile;
import com.evrelio.familyfictionmagazine.content.AppDetails;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.ArrayList;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The app from the README's start for the preview tests: launched as a new process would be (the
 * stored state goes with each test's data folder, the static state is reset here), in preview or
 * published mode, then script lines played as a user would.
 */
public class AppRun {

    public static final String PHONE = "w360dp-h640dp-normal-port-xhdpi";

    private final ByteArrayOutputStream printed = new ByteArrayOutputStream();
    private final AppPlayer player = new AppPlayer(new PrintStream(printed, true));

    public static AppRun launch(boolean preview) throws Exception {
        AppDetails.appPreview = preview;
        AppDetails.designProfiles = new ArrayList<DesignProfile>();
        AppDetails.profileList = new ArrayList<String>();
        AppDetails.noDesignProfiles = 0;
        AppDetails.setHub("", "");
        AppDetails.hubsController = null;
        AppDetails.homeScreenFragment = null;
        AppDetails.pagerAdatper = null;
        AppDetails.hubsArticleFragment = null;
        AppDetails.startupSplash = true;
        AppDetails.loadedProdApp = false;
        AppDetails.resumingApp = false;
        Application app = RuntimeEnvironment.getApplication();
        AppRun run = new AppRun();
        run.player.launch(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
        return run;
    }

    /** Plays script lines; a line the player could not play fails the test. */
    public void play(String... lines) throws Exception {
        for (String line : lines) {
            printed.reset();
            player.play(line);
            assertFalse(line + ": " + printed, printed.toString().startsWith("? "));
        }
    }

    /** What a "screen" line prints. */
    public String screen() {
        printed.reset();
        player.screen();
        return printed.toString();
    }

    public Activity current() {
        return player.current();
    }

    /** The first shown view of the current activity of that id name or text, or null. */
    public View shown(String name) {
        return ScreenPrinter.find(current().getWindow().getDecorView(), name);
    }

    public String text(String idName) {
        return ((TextView) shown(idName)).getText().toString();
    }

    /** The message of the open dialog, or null. */
    public static String dialog() {
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        return d != null && d.isShowing() ? shadowOf(d).getMessage().toString() : null;
    }
}

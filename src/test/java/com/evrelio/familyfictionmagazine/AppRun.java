package com.evrelio.familyfictionmagazine;

import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.view.View;
import android.widget.TextView;

import com.evrelio.familyfictionmagazine.activity.BaseViewActivity;
import com.evrelio.familyfictionmagazine.content.AppDetails;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The app from the README's start for the tests: launched as a new process would be (the stored
 * state goes with each test's data folder, the static state is reset here), in preview or
 * published mode, then script lines played as a user would.
 */
public class AppRun {

    public static final String PHONE = "w360dp-h640dp-normal-port-xhdpi";
    public static final String TABLET = "w1280dp-h800dp-xlarge-land-mdpi";

    private final ByteArrayOutputStream printed = new ByteArrayOutputStream();
    private final AppPlayer player = new AppPlayer(new PrintStream(printed, true));

    public static AppRun launch(boolean preview) throws Exception {
        reset();
        AppDetails.appPreview = preview;
        Application app = RuntimeEnvironment.getApplication();
        AppRun run = new AppRun();
        run.player.launch(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
        return run;
    }

    /** The preview app on that device with the code "family" typed on the form. */
    public static AppRun open(String device) throws Exception {
        RuntimeEnvironment.setQualifiers(device);
        AppRun run = launch(true);
        run.play("type txtPin family", "tap OK", "wait");
        return run;
    }

    /** The static state as a new process has it: before a run, and after it for the next tests. */
    public static void reset() {
        AppPlayer.reset();
        AppDetails.appPreview = true;
    }

    /** Plays script lines; a line the player could not play fails the test. */
    public void play(String... lines) throws Exception {
        for (String line : lines) {
            printed.reset();
            player.play(line);
            assertFalse(line + ": " + printed, printed.toString().startsWith("? "));
        }
    }

    /** What a "screen" line prints: views, what went to other apps, tracked hits. */
    public String screen() {
        printed.reset();
        player.screen();
        return printed.toString();
    }

    public Activity current() {
        return player.current();
    }

    public BaseViewActivity activity() {
        return (BaseViewActivity) player.current();
    }

    /** The first shown view of the current activity of that id name or text, or null. */
    public View shown(String name) {
        return ScreenPrinter.find(current().getWindow().getDecorView(), name);
    }

    public String text(String idName) {
        return ((TextView) shown(idName)).getText().toString();
    }

    /** Swipes up the list until the view of that id name or text shows. */
    public View scrollTo(String name) throws Exception {
        for (int i = 0; i < 8 && shown(name) == null; i++) {
            play("swipe up");
        }
        return shown(name);
    }

    /** The message of the open dialog, or null. */
    public static String dialog() {
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        return d != null && d.isShowing() ? shadowOf(d).getMessage().toString() : null;
    }
}

package com.evrelio.familyfictionmagazine.hubs;

import static org.junit.Assert.assertFalse;

import android.app.Application;
import android.view.View;

import com.evrelio.familyfictionmagazine.AppPlayer;
import com.evrelio.familyfictionmagazine.ScreenPrinter;
import com.evrelio.familyfictionmagazine.activity.BaseViewActivity;
import com.evrelio.familyfictionmagazine.builder.DesignProfile;
import com.evrelio.familyfictionmagazine.content.AppDetails;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.ArrayList;

import org.robolectric.RuntimeEnvironment;

/**
 * The preview app run from the README's start for the hub screens' tests: a new process (the
 * stored state goes with each test's data folder, the static state is reset here), the code
 * "family" typed on the form, then script lines played as a user would.
 */
public class RunningApp {

    public static final String PHONE = "w360dp-h640dp-normal-port-xhdpi";
    public static final String TABLET = "w1280dp-h800dp-xlarge-land-mdpi";

    private final ByteArrayOutputStream printed = new ByteArrayOutputStream();
    private final AppPlayer player = new AppPlayer(new PrintStream(printed, true));

    public static RunningApp open(String device) throws Exception {
        reset();
        RuntimeEnvironment.setQualifiers(device);
        Application app = RuntimeEnvironment.getApplication();
        RunningApp run = new RunningApp();
        run.player.launch(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
        run.play("type txtPin family", "tap OK", "wait");
        return run;
    }

    /** The static state as a new process has it: before a run, and after it for the next tests. */
    public static void reset() {
        AppDetails.appPreview = true;
        AppDetails.baseViewController = null;
        AppDetails.evrelioController = null;
        AppDetails.sidePanelAdapter = null;
        AppDetails.designProfiles = new ArrayList<DesignProfile>();
        AppDetails.profileList = new ArrayList<String>();
        AppDetails.noDesignProfiles = 0;
        AppDetails.hubsController = null;
        AppDetails.homeScreenFragment = null;
        AppDetails.pagerAdatper = null;
        AppDetails.hubsArticleFragment = null;
        AppDetails.articleGridAdapter = null;
        AppDetails.hubsFragmentAdapter = null;
        AppDetails.evrelioGridAdapter = null;
        AppDetails.loadedProdApp = false;
        AppDetails.startupSplash = true;
        AppDetails.diskCache = null;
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

    public BaseViewActivity activity() {
        return (BaseViewActivity) player.current();
    }

    /** The first shown view of that id name or text, or null. */
    public View shown(String name) {
        return ScreenPrinter.find(activity().getWindow().getDecorView(), name);
    }

    /** Swipes up the list until the view of that id name or text shows. */
    public View scrollTo(String name) throws Exception {
        for (int i = 0; i < 8 && shown(name) == null; i++) {
            play("swipe up");
        }
        return shown(name);
    }
}

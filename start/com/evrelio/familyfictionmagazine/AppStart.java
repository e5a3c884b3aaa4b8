package com.evrelio.familyfictionmagazine;

import android.app.Application;
import com.evrelio.familyfictionmagazine.content.AppDetails;
import java.nio.file.Files;
import java.nio.file.Path;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import stubs.StandIns;

/**
 * The start: runs the app as its users would, on a phone or a tablet, in preview or published mode,
 * and plays a script of user actions, printing what the screen shows.
 *
 * mvn -q test -Dtest=AppStart -Dscript=examples/preview.txt -Ddevice=phone -Dmode=preview
 */
@RunWith(AppTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    static final String PHONE = "w360dp-h640dp-normal-port-xhdpi";
    static final String TABLET = "w1280dp-h800dp-xlarge-land-mdpi";

    @Test
    public void start() throws Exception {
        String script = System.getProperty("script", "examples/preview.txt");
        String device = System.getProperty("device", "phone");
        String mode = System.getProperty("mode", "preview");
        RuntimeEnvironment.setQualifiers(device.equals("tablet") ? TABLET : PHONE);
        AppDetails.appPreview = !mode.equals("published");
        AppDetails.evrelioTracking = System.getProperty("tracking", "analytics").equals("tracker");
        StandIns.start();
        System.out.println("start: " + script + " on a " + device + ", " + mode + " mode");

        Application app = RuntimeEnvironment.getApplication();
        AppPlayer player = new AppPlayer(System.out);
        player.launch(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
        for (String line : Files.readAllLines(Path.of(script))) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            System.out.println("> " + line);
            if (!player.play(line)) {
                return;
            }
        }
    }
}

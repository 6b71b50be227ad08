package cn.ixrivel.lgyxscanner;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start: does Cordova's part for one call from JavaScript. Not a test; run it as the README
 * says, with -Daction=..., -Djson=... and -Dpictures=a.png,b.png (handed to the camera in turn).
 */
@RunWith(RobolectricTestRunner.class)
public class PluginExample {

    @Test
    public void run() throws Exception {
        String action = System.getProperty("action", "onScan");
        String json = System.getProperty("json", "{\"barCode\":true}");
        String pictures = System.getProperty("pictures", "stubs/pictures/barcode.png");
        PluginHarness host = new PluginHarness(true);
        boolean accepted = host.execute(action, json);
        System.out.println("execute(" + action + ", [" + json + "]) returned " + accepted);
        if (!accepted) {
            return;
        }
        Activity screen = host.startScreen();
        for (String picture : pictures.split(",")) {
            if (screen.isFinishing() || picture.isEmpty()) {
                break;
            }
            System.out.println("camera shows " + picture);
            host.show(PluginHarness.picture(picture));
        }
        if (!screen.isFinishing()) {
            System.out.println(screen.getClass().getSimpleName() + " waits for the user");
            return;
        }
        host.finishScreen();
        System.out.println(host.sent());
    }
}

package cn.ixrivel.lgyxscanner;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Looper;

import androidx.appcompat.app.AppCompatActivity;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterfaceImpl;
import org.apache.cordova.PluginResult;
import org.apache.cordova.scanner.LgyxScanPlugin;
import org.json.JSONArray;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * Plays Cordova's part around LgyxScanPlugin: its activity, CordovaInterfaceImpl and the callback
 * that JavaScript would get; runs the screen that the plugin starts and shows it pictures through
 * the camera stand-in.
 */
public class PluginHarness {
    public final AppCompatActivity cordovaActivity;
    public final CordovaInterfaceImpl cordova;
    public final LgyxScanPlugin plugin = new LgyxScanPlugin();
    public PluginResult result;
    public ActivityController<? extends Activity> screen;

    public PluginHarness(boolean grantCamera) {
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(100, 0));
        if (grantCamera) {
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                    Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE);
        }
        cordovaActivity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        cordova = new CordovaInterfaceImpl(cordovaActivity);
        plugin.privateInitialize("LgyxScanPlugin", cordova, null, null);
    }

    public boolean execute(String action, String json) throws Exception {
        return plugin.execute(action, new JSONArray().put(json), new CallbackContext("LgyxScanPlugin1", null) {
            @Override
            public void sendPluginResult(PluginResult pluginResult) {
                result = pluginResult;
            }
        });
    }

    /** Runs the screen that the plugin started, with the Intent it started it with. */
    @SuppressWarnings("unchecked")
    public <T extends Activity> T startScreen() throws Exception {
        Intent intent = shadowOf(cordovaActivity).getNextStartedActivityForResult().intent;
        Class<T> type = (Class<T>) Class.forName(intent.getComponent().getClassName());
        screen = Robolectric.buildActivity(type, intent).setup();
        idle();
        return (T) screen.get();
    }

    public static Bitmap picture(String name) throws IOException {
        try (InputStream in = new FileInputStream("stubs/pictures/" + name)) {
            return BitmapFactory.decodeStream(in);
        }
    }

    /** Hands the picture to the camera as one frame and waits until the frame is processed. */
    public void show(Bitmap picture) throws InterruptedException {
        idle();
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        CameraStandIn.show((ScanView) screen.get().findViewById(R.id.zxingview), picture);
        for (int i = 0; i < 600 && looper.isIdle(); i++) {
            Thread.sleep(50);
        }
        idle();
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Passes the finished screen's result on to Cordova, as Android does. */
    public void finishScreen() {
        cordova.onActivityResult(0, shadowOf(screen.get()).getResultCode(), shadowOf(screen.get()).getResultIntent());
    }
}

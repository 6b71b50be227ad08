/*
 * Test helper that plays Cordova's role around LgyxScanPlugin. The usual order is: construct it,
 * call execute with an action and JSON, call startScreen to launch the activity the plugin asked
 * for, drive that screen with show and click, then call finishScreen to pass its result to Cordova
 * and read sent. Everything runs on Robolectric's main looper, so posted work only runs when idle,
 * waitFor or a helper that calls them drains it. The static helpers find the newest showing dialog
 * or alert.
 */
package cn.ixrivel.lgyxscanner;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Looper;

import androidx.appcompat.app.AppCompatActivity;

import cn.ixrivel.lgyxscanner.view.BillDialog;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.time.Duration;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterfaceImpl;
import org.apache.cordova.PluginResult;
import org.apache.cordova.scanner.LgyxScanPlugin;
import org.json.JSONArray;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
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
    /**
     * Holds the last PluginResult captured. Each new result replaces the previous one.
     */
    public PluginResult result;
    public ActivityController<? extends Activity> screen;

    public PluginHarness(boolean grantCamera) {
        // Every media source reports a length of 100 ms with no preparation delay, so sound
        // playback on the screens can complete under Robolectric.
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(100, 0));
        if (grantCamera) {
            // Grants camera and storage permissions up front so the plugin's permission check
            // passes. Passing false leaves them ungranted.
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                    Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE);
        }
        cordovaActivity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        cordova = new CordovaInterfaceImpl(cordovaActivity);
        // Initialises the plugin with this Cordova interface and no web view or preferences.
        plugin.privateInitialize("LgyxScanPlugin", cordova, null, null);
    }

    public boolean execute(String action, String json) throws Exception {
        // The JSON goes in as the single argument, as JavaScript would send it. Only
        // sendPluginResult is overridden, so results are captured here instead of reaching a web
        // view.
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
        // Takes the next activity the Cordova activity started for result. If the plugin started
        // none, there is no Intent to read.
        Intent intent = shadowOf(cordovaActivity).getNextStartedActivityForResult().intent;
        Class<T> type = (Class<T>) Class.forName(intent.getComponent().getClassName());
        // setup runs the activity through create, start and resume, and idle then runs the work
        // they posted.
        screen = Robolectric.buildActivity(type, intent).setup();
        idle();
        return (T) screen.get();
    }

    public static Bitmap picture(String path) throws IOException {
        try (InputStream in = new FileInputStream(path)) {
            return BitmapFactory.decodeStream(in);
        }
    }

    /** Hands the picture to the camera as one frame and waits until the frame is processed. */
    public void show(Bitmap picture) throws InterruptedException {
        // Idling first lets the screen finish its pending work before the frame arrives.
        idle();
        final ScanView scanView = screen.get().findViewById(R.id.zxingview);
        CameraStandIn.show(scanView, picture);
        // Returns once the frame's decode and its main-thread result have finished, or after
        // waitFor's limit.
        waitFor(() -> !scanView.mProcessing);
    }

    public void show(String... pictures) throws Exception {
        for (String name : pictures) {
            show(picture("stubs/pictures/" + name));
        }
    }

    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Up to 600 rounds of 50 ms, about 30 seconds, draining the main looper each round so
        // posted results can run. It returns silently on timeout, so callers assert afterwards.
        for (int i = 0; i < 600 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
            idle();
        }
    }

    /**
     * Scans order number YT1, then gives the phone step five readings that the vote rejects; the
     * step must still time out 59 seconds after it began, not before.
     */
    public static void phoneStepTimesOutAfter59Seconds(ScanView.Delegate screen) {
        // Calls the delegate directly, skipping the camera, with order number YT1 first.
        screen.onScanQRCodeSuccess("YT1");
        for (int i = 1; i <= 5; i++) {
            // Five readings, 13900000001 to 13900000005, each a different number, passed as phone
            // JSON with an empty image.
            screen.onScanQRCodeSuccess("{\"phone\":\"1390000000" + i + "\",\"base64\":\"\"}");
        }
        // After 58 seconds of looper time no BillDialog may be showing yet. One more second
        // reaches 59, and the caller checks the outcome.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(58));
        assertNull(billDialog());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    public void click(int id) {
        screen.get().findViewById(id).performClick();
        idle();
    }

    public static BillDialog billDialog() {
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        // Walking from newest to oldest returns the most recent BillDialog that is still showing,
        // skipping dismissed ones.
        for (int i = shown.size() - 1; i >= 0; i--) {
            if (shown.get(i) instanceof BillDialog && shown.get(i).isShowing()) {
                return (BillDialog) shown.get(i);
            }
        }
        return null;
    }

    public static String alertMessage() {
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    public static void clickAlert(int which) {
        ShadowAlertDialog.getLatestAlertDialog().getButton(which).performClick();
        idle();
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Passes the finished screen's result on to Cordova, as Android does. */
    public void finishScreen() {
        assertTrue(screen.get().isFinishing());
        // Passes request code 0 together with the result code and Intent the finished screen set.
        cordova.onActivityResult(0, shadowOf(screen.get()).getResultCode(), shadowOf(screen.get()).getResultIntent());
    }

    /** What the plugin sent to JavaScript: "success: message" or "error: message". */
    public String sent() {
        if (result == null) {
            return "nothing sent to JavaScript";
        }
        // getStatus is an int, so it is compared with the OK constant's ordinal.
        boolean ok = result.getStatus() == PluginResult.Status.OK.ordinal();
        return (ok ? "success: " : "error: ") + result.getStrMessage();
    }
}

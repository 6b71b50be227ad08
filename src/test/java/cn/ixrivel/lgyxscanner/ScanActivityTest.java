/*
 * Tests the ScanActivity code-scanning screen under Robolectric, driving it through PluginHarness.
 * A test sends an action with JSON options, starts the screen, and feeds it either picture frames
 * or decode callbacks. It then finishes the screen and checks the string the harness recorded.
 * That string is "success: " followed by JSON, or "error: " followed by a message. Other tests
 * cover cancelling, the torch lamp, bad input, a denied camera, and the phone-number vote that
 * getGoodResult applies on all three scanning screens.
 */
package cn.ixrivel.lgyxscanner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.hardware.Camera;

import cn.ixrivel.lgyxscanner.entity.ScanPhoneResult;

import com.google.gson.Gson;

import java.util.function.Function;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ScanActivityTest {
    /**
     * JUnit builds a new test instance for each test method, so every test starts with a fresh
     * harness. Tests that need several sessions or a denied permission build their own harness.
     */
    private final PluginHarness h = new PluginHarness(true);

    @Test
    public void barCodeQrCodeAndPhoneComeBackAsScanOut() throws Exception {
        // One session asks for a bar code, a QR code and a phone number together.
        h.execute("onScan", "{\"barCode\":true,\"qrCode\":true,\"singlePhone\":true}");
        ScanActivity screen = h.startScreen();
        // A frame without a code gives nothing; the next frame is taken.
        Bitmap blank = Bitmap.createBitmap(480, 640, Bitmap.Config.ARGB_8888);
        blank.eraseColor(Color.WHITE);
        h.show(blank);
        // A white frame decodes to nothing, so the screen must stay open.
        assertFalse(screen.isFinishing());
        h.show("barcode.png", "qrcode.png", "phone.png", "phone.png");
        // Only two phone readings have arrived so far, and the vote below needs three equal
        // readings before it decides, so the screen is still open.
        assertFalse(screen.isFinishing());
        // The third phone.png reading completes the vote, and with every field filled the screen
        // can finish.
        h.show("phone.png");
        h.finishScreen();
        // sent() carries the "success: " prefix, so it is cut off before the rest is parsed as
        // JSON.
        JSONObject out = new JSONObject(h.sent().substring("success: ".length()));
        assertEquals("YT9876543210123", out.getString("barCode"));
        assertEquals("https://example.com/parcel/yt9876543210123", out.getString("qrCode"));
        assertEquals("13812345678", out.getString("phone"));
        // The OCR engine goes with the screen.
        ZXingView view = screen.findViewById(R.id.zxingview);
        // The test checks that the OCR engine exists while the screen lives and is nulled when the
        // activity is destroyed.
        assertNotNull(view.mTessBaseAPI);
        h.screen.destroy();
        assertNull(view.mTessBaseAPI);
    }

    @Test
    public void phoneIsTheVotedReadingNotTheLastOfTen() throws Exception {
        for (String action : new String[]{"onScan", "onScanAll", "onScanSingle"}) {
            PluginHarness p = new PluginHarness(true);
            p.execute(action, "{\"singlePhone\":true}");
            ScanView.Delegate screen = p.startScreen();
            // The bill screens need an order number before they take phone readings, so "YT1" is
            // given first.
            if (!action.equals("onScan")) {
                screen.onScanQRCodeSuccess("YT1");
            }
            // In these ten readings 13812345678 appears twice and eight other numbers once each.
            // No number reaches three, so on the tenth reading the most frequent one wins instead
            // of the last.
            for (String read : "13812345678 13812345678 13900000001 13900000002 13900000003 13900000004 13900000005 13900000006 13900000007 13900000008".split(" ")) {
                // Phone readings arrive through the same decode callback as codes, wrapped as
                // ScanPhoneResult JSON.
                screen.onScanQRCodeSuccess(new Gson().toJson(new ScanPhoneResult(read, "")));
            }
            if (action.equals("onScan")) {
                p.finishScreen();
                assertEquals(action, "13812345678", new JSONObject(p.sent().substring("success: ".length())).getString("phone"));
            } else {
                // On the bill screens the voted number is checked in the bill dialog's phone
                // field, not in a sent result.
                assertEquals(action, "13812345678", PluginHarness.billDialog().getTextPhone());
            }
        }
    }

    @Test
    public void cancelGivesError() throws Exception {
        h.execute("onScan", "{\"qrCode\":true}");
        h.startScreen();
        h.click(R.id.choose_cancel);
        h.finishScreen();
        assertEquals("error: 取消", h.sent());
    }

    @Test
    public void lampSwitchesTheTorch() throws Exception {
        h.execute("onScan", "{\"barCode\":true}");
        ScanActivity screen = h.startScreen();
        // The camera that ScanView opened is kept so its flash mode can be read after each lamp
        // click.
        Camera camera = ((ScanView) screen.findViewById(R.id.zxingview)).mCamera;
        h.click(R.id.ivLamp);
        assertEquals(Camera.Parameters.FLASH_MODE_TORCH, camera.getParameters().getFlashMode());
        h.click(R.id.ivLamp);
        assertEquals(Camera.Parameters.FLASH_MODE_OFF, camera.getParameters().getFlashMode());
    }

    @Test
    public void badInputAndDeniedCameraEndWithTheirErrors() throws Exception {
        String[] actions = {"onScan", "onScanAll", "onScanSingle", "onScanPhoto"};
        for (String action : actions) {
            // An empty argument makes execute return false without a screen to finish.
            assertFalse(h.execute(action, ""));
            // Both malformed JSON and the JSON literal null must end in the data-parameter error.
            for (String json : new String[]{"{", "null"}) {
                h.execute(action, json);
                h.startScreen();
                h.finishScreen();
                assertEquals(action + json, "error: 数据参数出错", h.sent());
            }
        }
        assertFalse(h.execute("onScanNothing", "{}"));
        for (String action : actions) {
            // A harness built with false is used for the case where the permission request is
            // answered with denials.
            PluginHarness denied = new PluginHarness(false);
            denied.execute(action, "{}");
            Activity screen = denied.startScreen();
            String[] permissions = {Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE};
            int[] results = {PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED};
            // Request code 1 carries the denial of both camera and storage permissions back to the
            // screen.
            screen.onRequestPermissionsResult(1, permissions, results);
            denied.finishScreen();
            assertEquals(action, "error: 您拒绝使用相机权限，打开相机失败", denied.sent());
        }
    }

    @Test
    public void phoneVoteTakesAReadingSeenThreeTimesOrTheMostOfTen() {
        for (int screen = 0; screen < 3; screen++) {
            Function<String, String> vote = voter(screen);
            // An empty reading yields null, which is not the same as the "" that means no decision
            // yet.
            assertNull(vote.apply(""));
            // The sequence A, B, A returns "" each time, and the fourth call, the third A, returns
            // "A".
            assertEquals("", vote.apply("A"));
            assertEquals("", vote.apply("B"));
            assertEquals("", vote.apply("A"));
            assertEquals("A", vote.apply("A"));
            // A new voter is needed so the counts from the previous run do not carry over.
            Function<String, String> ofTen = voter(screen);
            // Splitting on "" gives nine one-letter readings. C appears twice and nothing three
            // times.
            for (String read : "CDCEFGHIJ".split("")) {
                assertEquals("", ofTen.apply(read));
            }
            // The tenth reading, K, triggers the decision, and C, seen most often, is returned.
            assertEquals("C", ofTen.apply("K"));
        }
    }

    /**
     * Each call creates a new activity object directly, without its lifecycle, just to reach
     * getGoodResult with empty counts.
     */
    private static Function<String, String> voter(int screen) {
        if (screen == 0) {
            return new ScanActivity()::getGoodResult;
        }
        return screen == 1 ? new ScanAllActivity()::getGoodResult : new ScanSingleActivity()::getGoodResult;
    }
}

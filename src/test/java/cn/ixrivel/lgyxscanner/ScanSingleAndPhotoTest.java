/*
 * Tests the screens opened by onScanSingle and onScanPhoto. The single screen sends one parcel as
 * a one-element JSON array, returns "cancel" on Back, and stops its phone timer when the phone is
 * skipped. The photo screen optionally reads a bar code first. It then takes a photo from the
 * first frame after the button press and returns it as a base64 PNG data URI together with the
 * order number.
 */
package cn.ixrivel.lgyxscanner;

import static cn.ixrivel.lgyxscanner.PluginHarness.billDialog;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Looper;
import android.widget.Button;
import android.widget.TextView;

import java.time.Duration;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

@RunWith(RobolectricTestRunner.class)
public class ScanSingleAndPhotoTest {
    private final PluginHarness h = new PluginHarness(true);

    @Test
    public void singleParcelIsSentAsAnArrayOfOne() throws Exception {
        // With sendMessage set, the dialog's save button carries the send-notification label.
        h.execute("onScanSingle", "{\"sendMessage\":true}");
        h.startScreen();
        h.show("barcode.png", "phone.png", "phone.png", "phone.png");
        Button send = billDialog().findViewById(R.id.btnSave);
        assertEquals("发送通知", send.getText().toString());
        send.performClick();
        h.finishScreen();
        JSONArray bills = new JSONArray(h.sent().substring("success: ".length()));
        assertEquals(1, bills.length());
        // Even a single parcel comes back as an array, with orderNo and phone taken from the
        // scans.
        assertEquals("YT9876543210123", bills.getJSONObject(0).getString("orderNo"));
        assertEquals("13812345678", bills.getJSONObject(0).getString("phone"));
    }

    @Test
    public void singleReturnGivesCancel() throws Exception {
        h.execute("onScanSingle", "{}");
        h.startScreen();
        // With nothing saved, Back leaves at once with "error: cancel", without asking first.
        h.click(R.id.tvReturnBack);
        h.finishScreen();
        assertEquals("error: cancel", h.sent());
    }

    @Test
    public void singlePhoneTimerTicksOnceASecondAndStopsWhenThePhoneIsSkipped() throws Exception {
        h.execute("onScanSingle", "{}");
        ScanSingleActivity screen = h.startScreen();
        PluginHarness.phoneStepTimesOutAfter59Seconds(screen);
        // Here the parcel is dropped through delete and confirm instead of being saved, which also
        // skips its phone step.
        giveUp();
        screen.onScanQRCodeSuccess("YT2");
        h.click(R.id.tvReturnBack);
        giveUp();
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
        screen.onScanQRCodeSuccess("YT3");
        assertNull(billDialog());
    }

    /**
     * Presses the dialog's delete button and confirms the alert with its neutral button.
     */
    private void giveUp() {
        billDialog().findViewById(R.id.btnDelete).performClick();
        PluginHarness.clickAlert(DialogInterface.BUTTON_NEUTRAL);
    }

    @Test
    public void photoAfterTheBarCode() throws Exception {
        // needBarcode makes the photo the second step, after a bar code read.
        h.execute("onScanPhoto", "{\"needBarcode\":true}");
        h.startScreen();
        h.show("barcode.png");
        TextView tip = h.screen.get().findViewById(R.id.tvPhotoTip);
        // The tip names step two and the order number read in step one.
        assertEquals("第二步：拍照，单号：YT9876543210123", tip.getText().toString());
        // No photo is taken before the button is pressed.
        h.show("qrcode.png");
        assertFalse(h.screen.get().isFinishing());
        // The button arms the camera, and the next frame shown becomes the photo.
        h.click(R.id.btnComplete);
        h.show("qrcode.png");
        JSONObject out = photoResult();
        assertEquals("YT9876543210123", out.getString("orderNo"));
        // The "data:image/png;base64," prefix is cut off before the base64 payload is decoded.
        Bitmap photo = ScanUtil.base64ToBitmap(out.getString("photo").substring("data:image/png;base64,".length()));
        // The photo keeps the upright 480 by 640 size of the picture shown, not the sensor's
        // turned frame.
        assertEquals(480, photo.getWidth());
        assertEquals(640, photo.getHeight());
        // White margin and the QR code's top-left finder pattern.
        assertTrue(Color.red(photo.getPixel(20, 20)) > 200);
        assertTrue(Color.red(photo.getPixel(132, 234)) < 60);
    }

    @Test
    public void photoAloneWithoutBarCode() throws Exception {
        h.execute("onScanPhoto", "{}");
        h.startScreen();
        h.click(R.id.btnComplete);
        h.show("phone.png");
        JSONObject out = photoResult();
        // Without needBarcode the order number is the empty string, and the photo is still a PNG
        // data URI.
        assertEquals("", out.getString("orderNo"));
        assertTrue(out.getString("photo").startsWith("data:image/png;base64,"));
    }

    /**
     * Finishes the screen, requires the "success: " prefix (9 characters), and parses the rest as
     * JSON.
     */
    private JSONObject photoResult() throws Exception {
        h.finishScreen();
        assertEquals("success: ", h.sent().substring(0, 9));
        return new JSONObject(h.sent().substring(9));
    }
}

/*
 * Tests ScanAllActivity, the multi-parcel screen opened by onScanAll. A bar code followed by phone
 * readings opens a bill dialog, and saving the dialog adds the bill to a list. The Complete button
 * sends every saved bill as a JSON array. The tests also cover the confirmation on leaving, the
 * phone-step timeout, and the check box that skips the phone step.
 */
package cn.ixrivel.lgyxscanner;

import static cn.ixrivel.lgyxscanner.PluginHarness.billDialog;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.content.DialogInterface;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import cn.ixrivel.lgyxscanner.view.BillDialog;

import java.time.Duration;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

@RunWith(RobolectricTestRunner.class)
public class ScanAllActivityTest {
    private final PluginHarness h = new PluginHarness(true);

    /**
     * Reads the current text of a TextView on the running screen, such as the tip or the counter.
     */
    private String text(int id) {
        return ((TextView) h.screen.get().findViewById(id)).getText().toString();
    }

    @Test
    public void parcelsMakeAListThatCompleteSends() throws Exception {
        // sequenceValue "0009" is the sequence given to the first bill.
        h.execute("onScanAll", "{\"expressId\":1,\"expressName\":\"圆通\",\"displaySequence\":true,\"sequenceValue\":\"0009\"}");
        h.startScreen();
        h.show("barcode.png", "phone.png", "phone.png", "phone.png");
        BillDialog dialog = billDialog();
        assertEquals("YT9876543210123", dialog.getTextOrderNo());
        assertEquals("13812345678", dialog.getTextPhone());
        assertEquals("0009", dialog.getTextSequence());
        ImageView crop = dialog.findViewById(R.id.ivOCRResult);
        // The dialog shows the cropped OCR image, and the test only requires that a bitmap is
        // there.
        assertNotNull(((BitmapDrawable) crop.getDrawable()).getBitmap());
        dialog.findViewById(R.id.btnSave).performClick();
        h.show("barcode.png");
        // Scanning a bar code that is already in the list shows the duplicate-number tip.
        assertEquals("快递单号重复", text(R.id.tvCaptureTip));
        h.show("barcode2.png", "phone.png", "phone.png", "phone.png");
        // The second bill's sequence is one more than the first and keeps four digits: "0009"
        // becomes "0010".
        assertEquals("0010", billDialog().getTextSequence());
        billDialog().findViewById(R.id.btnSave).performClick();
        assertEquals("已扫描数量:2", text(R.id.tvCount));

        RecyclerView list = h.screen.get().findViewById(R.id.recyclerView);
        // Running pending main-looper work lets the RecyclerView lay out its rows, so the view
        // holder at position 0 can be found.
        PluginHarness.idle();
        list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.ivDelete).performClick();
        PluginHarness.clickAlert(DialogInterface.BUTTON_NEUTRAL);
        // Deleting a row takes the delete icon and then the neutral button of the confirmation
        // alert.
        assertEquals("已扫描数量:1", text(R.id.tvCount));
        h.click(R.id.btnComplete);
        h.finishScreen();
        JSONArray bills = new JSONArray(h.sent().substring("success: ".length()));
        assertEquals(1, bills.length());
        JSONObject bill = bills.getJSONObject(0);
        // The bill left after the deletion is the first one saved, so position 0 in the list held
        // the newer bill.
        assertEquals("YT9876543210123", bill.getString("orderNo"));
        assertEquals("13812345678", bill.getString("phone"));
        assertEquals("0009", bill.getString("sequence"));
    }

    @Test
    public void returnWithBillsAsksFirst() throws Exception {
        h.execute("onScanAll", "{}");
        h.startScreen();
        // tvShoudong opens a bill dialog with no scan, so the order number is typed in by the
        // test.
        h.click(R.id.tvShoudong);
        billDialog().setTextOrderNo("YT1");
        billDialog().findViewById(R.id.btnSave).performClick();
        h.click(R.id.tvReturnBack);
        // With a saved bill, Back asks for confirmation before leaving.
        assertEquals("扫描录件尚未完成，退出后，数据将全部清空，确认退出？", PluginHarness.alertMessage());
        assertFalse(h.screen.get().isFinishing());
        // Confirming with the neutral button leaves the screen, and the result is "error: cancel".
        PluginHarness.clickAlert(DialogInterface.BUTTON_NEUTRAL);
        h.finishScreen();
        assertEquals("error: cancel", h.sent());
    }

    @Test
    public void phoneStepTimesOutAndTheBoxSwitchesItOff() throws Exception {
        h.execute("onScanAll", "{}");
        h.startScreen();
        h.show("barcode.png");
        // After the bar code alone, the screen waits for the phone, so no dialog is open yet.
        assertNull(billDialog());
        // Advancing the main looper by 60 seconds ends the phone wait. The dialog then opens with
        // the order number and an empty phone.
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
        BillDialog dialog = billDialog();
        assertEquals("YT9876543210123", dialog.getTextOrderNo());
        assertEquals("", dialog.getTextPhone());
        ((CheckBox) dialog.findViewById(R.id.ckScanPhone)).performClick();
        dialog.findViewById(R.id.btnSave).performClick();
        PluginHarness.idle();
        assertNull(billDialog());
        h.show("barcode2.png");
        // The next bar code opens the dialog at once, without waiting for phone readings.
        assertEquals("ZT1234567890555", billDialog().getTextOrderNo());
        // The box stays checked on the new dialog, so the choice carries over to later parcels.
        assertEquals(true, ((CheckBox) billDialog().findViewById(R.id.ckScanPhone)).isChecked());
    }

    @Test
    public void phoneTimerTicksOnceASecondAndStopsWhenThePhoneIsSkipped() throws Exception {
        h.execute("onScanAll", "{}");
        ScanAllActivity screen = h.startScreen();
        PluginHarness.phoneStepTimesOutAfter59Seconds(screen);
        billDialog().findViewById(R.id.btnSave).performClick();
        screen.onScanQRCodeSuccess("YT2");
        // Back during the phone step for YT2 opens the bill dialog instead of leaving; the next
        // line relies on that dialog existing.
        h.click(R.id.tvReturnBack);
        billDialog().findViewById(R.id.btnSave).performClick();
        // Sixty idle seconds would let any timer still running from the skipped YT2 step fire. The
        // null dialog right after YT3 shows none did.
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
        screen.onScanQRCodeSuccess("YT3");
        assertNull(billDialog());
    }
}

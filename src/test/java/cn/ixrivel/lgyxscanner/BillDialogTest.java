/*
 * Robolectric tests of the manual-entry dialog, driven through PluginHarness. The first test runs
 * each validation case on both the multi-parcel and single-parcel screens, expecting the alerts in
 * field order, then saves a valid bill and checks what happens next. The second serves names from
 * a local NameServer and checks three things: phone completion from the mobiles list by trailing
 * digits, the name lookup with a choice list when an ending is ambiguous, and the clear icon.
 */
package cn.ixrivel.lgyxscanner;

import static cn.ixrivel.lgyxscanner.PluginHarness.billDialog;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.ListPopupWindow;

import cn.ixrivel.lgyxscanner.net.NameServer;
import cn.ixrivel.lgyxscanner.view.BillDialog;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BillDialogTest {

    @Test
    public void saveChecksEachFieldOnBothScreens() throws Exception {
        // Each row fixes one more field, and the expected alert belongs to the first field still
        // wrong. The later rows also probe length limits: a 7-character counter, a 7-digit
        // sequence and a 21-character name against the 20-character limit.
        String[][] entries = {
                // order number, phone, counter, sequence, name, alert
                {"", "", "", "", "", "快递单号不允许为空"},
                {"YT1", "", "", "", "", "手机号码不允许为空"},
                {"YT1", "12345", "", "", "", "手机号码不合规则"},
                {"YT1", "13812345678", "", "", "", "货柜号要求不为空"},
                {"YT1", "13812345678", "A123456", "", "", "货柜号要求不多于6位"},
                {"YT1", "13812345678", "A1", "", "", "序号要求不为空"},
                {"YT1", "13812345678", "A1", "1234567", "", "序号要求不多于6位"},
                {"YT1", "13812345678", "A1", "9", "", "收件人要求不为空"},
                {"YT1", "13812345678", "A1", "9", "一二三四五六七八九十一二三四五六七八九十一", "收件人需要在20个字内"},
        };
        // Each screen gets a fresh harness, so no dialog or sequence state carries over between
        // the two runs.
        for (String action : new String[]{"onScanAll", "onScanSingle"}) {
            PluginHarness h = new PluginHarness(true);
            // Every display and required flag for counter, sequence and name is on, so all their
            // checks run.
            h.execute(action, "{\"sendMessage\":true,\"displayCounter\":true,\"needCounter\":true,"
                    + "\"displaySequence\":true,\"needSequence\":true,\"displayName\":true,\"needName\":true}");
            h.startScreen();
            h.click(R.id.tvShoudong);
            BillDialog dialog = billDialog();
            // The same dialog stays open through every failed save and is refilled each time.
            for (String[] entry : entries) {
                fill(dialog, entry);
                dialog.findViewById(R.id.btnSave).performClick();
                assertEquals(action, entry[5], PluginHarness.alertMessage());
                // Dismissing the alert with its positive button makes the next save's alert the
                // latest one again.
                PluginHarness.clickAlert(DialogInterface.BUTTON_POSITIVE);
            }
            fill(dialog, new String[]{"YT1", "13812345678", "A1", "9", "张三"});
            dialog.findViewById(R.id.btnSave).performClick();
            // Lets the posted work of the save run before the next screen state is checked.
            PluginHarness.idle();
            if (action.equals("onScanAll")) {
                h.click(R.id.tvShoudong);
                // The next bill keeps the counter and counts the sequence on.
                assertEquals("A1", billDialog().getTextCounter());
                // After "9" the expected sequence is "10", so it is counted as a number, not as
                // text.
                assertEquals("10", billDialog().getTextSequence());
            } else {
                // The single screen is expected to have finished after one save. Its result goes
                // to Cordova, and the JSON sent must contain the order number.
                h.finishScreen();
                assertTrue(h.sent(), h.sent().contains("\"orderNo\":\"YT1\""));
            }
        }
    }

    private static void fill(BillDialog dialog, String[] entry) {
        dialog.setTextOrderNo(entry[0]);
        dialog.setTextPhone(entry[1]);
        dialog.setTextCounter(entry[2]);
        dialog.setTextSequence(entry[3]);
        dialog.mTextName.setText(entry[4]);
    }

    @Test
    public void phoneIsCompletedAndTheNameLookedUp() throws Exception {
        // Each line of the names file reads phone,name. Port 0 lets the server choose a free port.
        Path names = Files.createTempFile("names", ".txt");
        Files.write(names, "13712341111,王五\n13912345678,李四\n".getBytes(StandardCharsets.UTF_8));
        NameServer server = new NameServer(0, names);
        try {
            PluginHarness h = new PluginHarness(true);
            // nameUrl points at the local server, and mobiles lists the numbers that completion
            // draws from.
            h.execute("onScanAll", "{\"displayName\":true,\"nameUrl\":\"http://127.0.0.1:" + server.getPort()
                    + "/getName.json\",\"mobiles\":\"13812345678,13912345678,13712341111\"}");
            h.startScreen();
            h.click(R.id.tvShoudong);
            final BillDialog dialog = billDialog();
            // One number ends in 1111: it fills the field and its name is asked for.
            dialog.setTextPhone("1111");
            // Only 13712341111 ends in 1111, so the field is completed without asking.
            assertEquals("13712341111", dialog.getTextPhone());
            // The lookup goes over HTTP and answers later. waitFor polls for up to about 30
            // seconds while running the main looper.
            PluginHarness.waitFor(() -> dialog.getTextName().length() > 0);
            assertEquals("王五", dialog.getTextName());
            // Two end in 5678: they are offered in a list.
            dialog.setTextPhone("5678");
            ListPopupWindow list = shadowOf(RuntimeEnvironment.getApplication()).getLatestListPopupWindow();
            assertTrue(list.isShowing());
            // Two listed numbers end in 5678, so the list has two rows. Item 1 is the second one,
            // 13912345678.
            assertEquals(2, list.getListView().getCount());
            list.performItemClick(1);
            assertEquals("13912345678", dialog.getTextPhone());
            PluginHarness.waitFor(() -> dialog.getTextName().equals("李四"));
            assertEquals("李四", dialog.getTextName());

            // The clear icon at the end of a filled field empties it.
            long now = SystemClock.uptimeMillis();
            // An UP touch at width - 2, near the right edge, lands inside the clear icon's padding
            // area.
            dialog.mTextPhone.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP,
                    dialog.mTextPhone.getWidth() - 2, 5, 0));
            assertEquals("", dialog.getTextPhone());
        } finally {
            // The server is stopped even when an assertion fails.
            server.stop();
        }
    }
}

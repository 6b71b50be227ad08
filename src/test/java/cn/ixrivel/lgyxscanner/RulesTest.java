/*
 * Robolectric tests of small rules: mobile-number extraction from text, grey cropping of a
 * luminance frame, and BillAdapter's row text. They also cover NetworkUtils.post's form body and
 * its main-thread callbacks for one success and two kinds of failure.
 */
package cn.ixrivel.lgyxscanner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import cn.ixrivel.lgyxscanner.entity.Bill;
import cn.ixrivel.lgyxscanner.net.CustomCallBack;
import cn.ixrivel.lgyxscanner.net.NetworkUtils;
import cn.ixrivel.lgyxscanner.view.BillAdapter;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Collections;

import okhttp3.Call;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class RulesTest {

    @Test
    public void telNumIsTheFirstMobileNumberInTheText() {
        // Picks the first 11-digit mobile in the text. The short digit runs "11" and "1" are
        // skipped.
        assertEquals("13812345678", QRCodeDecoder.getTelNum("No.11 TEL 1 13812345678 x"));
        // Neither the 11-digit run 12345678901 nor the 10-digit 1381234567 counts, so the result
        // is empty.
        assertEquals("", QRCodeDecoder.getTelNum("12345678901 1381234567"));
        // Null input gives an empty string, not null.
        assertEquals("", QRCodeDecoder.getTelNum(null));
    }

    @Test
    public void cropOfTheFrameIsRenderedGreyAndMustFitInIt() {
        // A 4x3 frame holds 12 Y bytes plus 6 chroma bytes, 18 in total. Only the Y bytes are set,
        // to 0, 20, ..., 220.
        byte[] frame = new byte[4 * 3 * 3 / 2];
        for (int i = 0; i < 12; i++) {
            frame[i] = (byte) (i * 20);
        }
        // The 2x2 crop starts at (1,1). Pixel (0,0) reads index 1 * 4 + 1 = 5, value 100 (0x64).
        // Pixel (1,1) reads index 2 * 4 + 2 = 10, value 200 (0xC8).
        Bitmap crop = new PlanarYUVLuminanceSource(frame, 4, 3, 1, 1, 2, 2, false).renderCroppedGreyScaleBitmap();
        assertEquals(0xFF646464, crop.getPixel(0, 0));
        assertEquals(0xFFC8C8C8, crop.getPixel(1, 1));
        // left 3 plus width 2 is 5, which exceeds the width of 4.
        assertThrows(IllegalArgumentException.class, () -> new PlanarYUVLuminanceSource(frame, 4, 3, 3, 0, 2, 2, false));
    }

    @Test
    public void postSendsKeyValuePairsAndAnswersOnTheUiThread() throws Exception {
        // Listens on a free loopback port and echoes each request body back as the response.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            byte[] body = exchange.getRequestBody().readAllBytes();
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        final String[] answer = new String[1];
        CustomCallBack callBack = new CustomCallBack() {
            @Override
            public void onError(Call call, IOException e) {
                answer[0] = "error on main thread: " + (Looper.myLooper() == Looper.getMainLooper());
            }

            @Override
            public void onSuccess(Call call, String result) {
                answer[0] = result + " on main thread: " + (Looper.myLooper() == Looper.getMainLooper());
            }
        };
        // Arguments alternate key and value. A null value is sent as empty, and the unpaired "c"
        // is left out, giving the body a=1&b=.
        NetworkUtils.getInstance().post(url, callBack, new String[]{"a", "1", "b", null, "c"});
        PluginHarness.waitFor(() -> answer[0] != null);
        // The echo together with "true" shows the body and that onSuccess ran on the main thread.
        assertEquals("a=1&b= on main thread: true", answer[0]);
        // With the server stopped, the next post cannot connect and must end in onError, also on
        // the main thread.
        server.stop(0);
        answer[0] = null;
        NetworkUtils.getInstance().post(url, callBack, new String[]{"a", "1"});
        PluginHarness.waitFor(() -> answer[0] != null);
        assertEquals("error on main thread: true", answer[0]);
        // A body cut short is an error as well.
        try (ServerSocket cut = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            new Thread(() -> {
                try (Socket socket = cut.accept()) {
                    socket.getOutputStream().write("HTTP/1.1 200 OK\r\nContent-Length: 100\r\n\r\nabc".getBytes(StandardCharsets.US_ASCII));
                    socket.shutdownOutput();
                    socket.getInputStream().readAllBytes();
                } catch (IOException ignored) {
                }
            }).start();
            answer[0] = null;
            NetworkUtils.getInstance().post("http://127.0.0.1:" + cut.getLocalPort() + "/", callBack, new String[]{"a", "1"});
            PluginHarness.waitFor(() -> answer[0] != null);
            // A response body cut short is reported through onError, not onSuccess.
            assertEquals("error on main thread: true", answer[0]);
        }
    }

    @Test
    public void billAdapterRowShowsOrderNumberAndPhone() {
        Context context = RuntimeEnvironment.getApplication();
        BillAdapter adapter = new BillAdapter(context, R.layout.bill_item,
                Collections.singletonList(new Bill("YT1", "13812345678", "", "", "")));
        // A null convertView makes the adapter inflate a new row, and the FrameLayout serves only
        // as its parent.
        View row = adapter.getView(0, null, new FrameLayout(context));
        // Each row shows its value after a fixed label, for the order number and for the phone.
        assertEquals("单号：YT1", ((TextView) row.findViewById(R.id.bill_order_no)).getText().toString());
        assertEquals("手机：13812345678", ((TextView) row.findViewById(R.id.bill_phone)).getText().toString());
    }
}

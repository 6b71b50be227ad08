/*
 * Stateless helpers shared by the scan screens. They map an express id to a drawable, check a
 * mobile number using QRCodeDecoder's extraction rule, and convert between PNG bitmaps and Base64
 * text. The private constructor keeps the class from being instantiated.
 */
package cn.ixrivel.lgyxscanner;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;

import java.io.ByteArrayOutputStream;

/**
 * 扫描界面共用的工具方法
 */
public class ScanUtil {

    private ScanUtil() {
    }

    /**
     * 快递公司图标；没有图标的公司返回 0。
     */
    public static int getExpressImageById(int expressId) {
        // Only ids 1 to 4 have drawables. Any other id returns 0, so callers must check for 0
        // before using the result as a resource.
        switch (expressId) {
            case 1:
                return R.drawable.express_1;
            case 2:
                return R.drawable.express_2;
            case 3:
                return R.drawable.express_3;
            case 4:
                return R.drawable.express_4;
            default:
                return 0;
        }
    }

    /**
     * 11 位手机号码，规则与 QRCodeDecoder 识别手机号的规则相同：整串就是从中找到的号码。
     */
    public static boolean isMobileNO(String mobile) {
        // The whole string must equal the number getTelNum extracts from it. "13812345678" passes,
        // while "TEL 13812345678" fails because extraction returns only the digits. Null returns
        // false before getTelNum is called.
        return mobile != null && mobile.equals(QRCodeDecoder.getTelNum(mobile));
    }

    /**
     * bitmap 转为 PNG 的 base64
     */
    public static String bitmapToBase64(Bitmap bitmap) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        // PNG is lossless, so the quality argument of 100 has no effect on the output.
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, baos);
        // NO_WRAP gives one line with no line breaks, so the text can sit inside a JSON string.
        return Base64.encodeToString(baos.toByteArray(), Base64.NO_WRAP);
    }

    /**
     * base64 转为bitmap
     */
    public static Bitmap base64ToBitmap(String base64Data) {
        byte[] bytes = Base64.decode(base64Data, Base64.DEFAULT);
        return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
    }
}

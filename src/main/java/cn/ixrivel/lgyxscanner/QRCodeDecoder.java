/*
 * Holds fixed ZXing decode settings and a phone-number extractor, all static, since the private
 * constructor blocks instances. The static block fills both hint maps and compiles the number
 * pattern once at class load, and getTelNum relies on that pattern.
 */
package cn.ixrivel.lgyxscanner;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.DecodeHintType;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

public class QRCodeDecoder {
    /**
     * Hints for linear codes: only Code 39, Code 93 and Code 128, text read as UTF-8, and
     * PURE_BARCODE set so ZXing treats the image as the code alone.
     */
    public static final Map<DecodeHintType, Object> HINTS_BarCode = new EnumMap(
            DecodeHintType.class);
    /**
     * Hints for the other mode: TRY_HARDER plus fourteen formats, matrix and linear alike, also
     * UTF-8 and PURE_BARCODE.
     */
    public static final Map<DecodeHintType, Object> HINTS_QrCode = new EnumMap(
            DecodeHintType.class);
    private static Pattern pattern;

    static {
        List<BarcodeFormat> oneDFormats = new ArrayList();
        List<BarcodeFormat> twoDFormats = new ArrayList();

        oneDFormats.add(BarcodeFormat.CODE_39);
        oneDFormats.add(BarcodeFormat.CODE_93);
        oneDFormats.add(BarcodeFormat.CODE_128);

        twoDFormats.add(BarcodeFormat.QR_CODE);
        twoDFormats.add(BarcodeFormat.AZTEC);
        twoDFormats.add(BarcodeFormat.CODABAR);
        twoDFormats.add(BarcodeFormat.DATA_MATRIX);
        twoDFormats.add(BarcodeFormat.EAN_8);
        twoDFormats.add(BarcodeFormat.EAN_13);
        twoDFormats.add(BarcodeFormat.ITF);
        twoDFormats.add(BarcodeFormat.MAXICODE);
        twoDFormats.add(BarcodeFormat.PDF_417);
        twoDFormats.add(BarcodeFormat.RSS_14);
        twoDFormats.add(BarcodeFormat.RSS_EXPANDED);
        twoDFormats.add(BarcodeFormat.UPC_A);
        twoDFormats.add(BarcodeFormat.UPC_E);
        twoDFormats.add(BarcodeFormat.UPC_EAN_EXTENSION);



        HINTS_BarCode.put(DecodeHintType.POSSIBLE_FORMATS, oneDFormats);
        // 字符集
        HINTS_BarCode.put(DecodeHintType.CHARACTER_SET, "UTF-8");
        HINTS_BarCode.put(DecodeHintType.PURE_BARCODE, true);

        HINTS_QrCode.put(DecodeHintType.TRY_HARDER, true);
        HINTS_QrCode.put(DecodeHintType.POSSIBLE_FORMATS, twoDFormats);
        // 字符集
        HINTS_QrCode.put(DecodeHintType.CHARACTER_SET, "UTF-8");
        HINTS_QrCode.put(DecodeHintType.PURE_BARCODE, true);

        // Matches exactly 11 digits: prefix 130-139, 145, 147, 150-159 except 154, 170, 171, 173,
        // 176-178, 180 or 185-189, then eight more digits.
        pattern = Pattern.compile("^((13[0-9])|(14[57])|(15([0-3]|[5-9]))|(17[013678])|(18[05-9]))\\d{8}$");
    }

    private QRCodeDecoder() {
    }

    private static Bitmap getDecodeAbleBitmap(String path) {
        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(path, options);

            // The first decode only read the bounds; the sample size is the height divided by 400,
            // so a 1200-pixel-high image decodes at one third, and anything under 400 pixels keeps
            // full size.
            int yScale = options.outHeight / 400;
            if (yScale <= 0)
                yScale = 1;

            options.inSampleSize = yScale;
            options.inJustDecodeBounds = false;

            return BitmapFactory.decodeFile(path, options);
        } catch (Exception e) {
            return null;
        }
    }

    public static String getTelNum(String input) {
        if (TextUtils.isEmpty(input)) {
            return "";
        }
        StringBuilder result = new StringBuilder();
        // Slides over the input one character at a time, trimming each round, and returns the
        // first 11-character window starting with 1 that matches; e.g. "ab 13812345678x" drops a,
        // b and the space, then returns 13812345678. Once fewer than 11 characters remain, the
        // empty builder is returned, so no match gives an empty string.
        while (true) {
            input = input.trim();
            if (input.length() < 11) {
                return result.toString();
            }
            if (!input.startsWith("1")) {
                input = input.substring(1);
                continue;
            }
            String candidate = input.substring(0, 11);

            if (pattern.matcher(candidate).matches()) {
                return candidate;
            }
            input = input.substring(1);
        }
    }
}

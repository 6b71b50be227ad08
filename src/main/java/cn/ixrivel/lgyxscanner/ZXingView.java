/*
 * Turns one camera preview frame into a string chosen by the scan box's current type: decoded
 * barcode or QR text, JSON holding an OCR-read phone number with its cropped image, or a Base64
 * data URL of the whole frame. processData reads the type from mScanBoxView and dispatches to
 * scanQrcode, scanPhone or scanPhoto. The ZXing reader and the Tesseract engine are created on
 * first use and kept in fields across frames. scanPhone and onDestroy are both synchronized on the
 * view, so the engine cannot be ended while a frame is being read. Each path turns the image by 90
 * degrees, either as raw luminance bytes or as a rendered bitmap.
 */
package cn.ixrivel.lgyxscanner;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.YuvImage;
import android.util.AttributeSet;
import android.util.Log;

import cn.ixrivel.lgyxscanner.entity.ScanPhoneResult;

import com.google.gson.Gson;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.common.HybridBinarizer;
import com.googlecode.tesseract.android.TessBaseAPI;

import java.io.ByteArrayOutputStream;
import java.util.logging.Logger;

/**
 * 处理扫码操作
 */
public class ZXingView extends ScanView {
    public static Logger log = Logger.getLogger("PHONETEST");
    private MultiFormatReader mMultiFormatReader;
    private Context mContext;
    private String TAG = ZXingView.class.getSimpleName();
    private boolean isProcessing=false;
    /**
     * Created by initTessApi on the first phone scan, reused for later frames and released in
     * onDestroy.
     */
    TessBaseAPI mTessBaseAPI = null;

    public ZXingView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ZXingView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.mContext = context;
    }

    /**
     * The reader is built once; its hints are set on every call from that call's scan type.
     */
    private void initMultiFormatReader(ScanType aScanType) {
        if (mMultiFormatReader == null) {
            // 初始化二维码识别用到的类
            mMultiFormatReader = new MultiFormatReader();
        }

        if (aScanType == ScanType.BarCode) {
            // 只识别条形码的话，效率更高
            mMultiFormatReader.setHints(QRCodeDecoder.HINTS_BarCode);
        } else if (aScanType == ScanType.QRCode) {
            // 只识别二维码，效率更高
            mMultiFormatReader.setHints(QRCodeDecoder.HINTS_QrCode);
        }
    }

    /**
     * Trained data is put in place first, and only then is the engine pointed at its folder with
     * the English model. The whitelist limits recognized characters to ASCII letters and digits.
     */
    private void initTessApi() {
        TessDataManager.initTessTrainedData(mContext);
        mTessBaseAPI = new TessBaseAPI();
        String path = TessDataManager.getTesseractFolder();
        mTessBaseAPI.setDebug(false);
        mTessBaseAPI.setPageSegMode(TessBaseAPI.PageSegMode.PSM_AUTO_OSD);
        mTessBaseAPI.init(path, "eng");
        mTessBaseAPI.setVariable(TessBaseAPI.VAR_CHAR_WHITELIST,
                "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789");
        mTessBaseAPI.setVariable(TessBaseAPI.VAR_CHAR_BLACKLIST,
                "!@#$%^&*()_+=-[]}{;:'\"\\|~`,./<>?");

    }

    /**
     * 处理扫描二维码
     */
    private String scanQrcode(ScanType aScanType, byte[] data, int dataWidth, int dataHeight) {
        long start = System.currentTimeMillis();
        String result = null;
        initMultiFormatReader(aScanType);

        com.google.zxing.Result rawResult = null;

        try {
            // 将摄像头数据旋转90度
            byte[] rotatedData = new byte[data.length];
            // Rotates clockwise into a buffer dataHeight wide. Source pixel (x, y) lands at row x,
            // column dataHeight-1-y. For a 4x2 frame, (0,0) goes to index 1 and (3,1) to index 6.
            // Only the first dataWidth*dataHeight bytes, the luminance plane, are moved.
            for (int y = 0; y < dataHeight; y++) {
                for (int x = 0; x < dataWidth; x++) {
                    rotatedData[x * dataHeight + dataHeight - y - 1] = data[x + y * dataWidth];
                }
            }

            // The rect is used as a crop in the rotated frame, which is dataHeight wide and
            // dataWidth high, so both sources below swap the dimensions.
            Rect scanRect = mScanBoxView.getScanBoxAreaRect(dataWidth);
            com.google.zxing.PlanarYUVLuminanceSource source = null;

            if (scanRect != null) {//扫码摄像头的数据
                source = new com.google.zxing.PlanarYUVLuminanceSource(rotatedData, dataHeight, dataWidth, scanRect.left, scanRect.top, scanRect.width(), scanRect.height(), false);
            } else {
                source = new com.google.zxing.PlanarYUVLuminanceSource(rotatedData, dataHeight, dataWidth, 0, 0, dataHeight, dataWidth, false);
            }

            if (source == null) {
                return null;
            }

            // 转换成二进制图片
            BinaryBitmap binaryBitmap = new BinaryBitmap(new HybridBinarizer(source));
            // 判断是否有二维码
            rawResult = mMultiFormatReader.decodeWithState(binaryBitmap);
        } catch (Exception e) {
            // 如果没有二维码，就拋出异常
            e.printStackTrace();
            rawResult = null;
        } finally {
            // Runs after every attempt, whether it succeeded or threw, so no decoding state
            // carries over to the next frame.
            mMultiFormatReader.reset();
        }

        if (rawResult != null) {
            // 读取到结果
            result = rawResult.getText();
            long end = System.currentTimeMillis();
            Log.d(TAG, "Found barcode in " + (end - start) + " ms");
        }

        return result;
    }

    /**
     * 扫描手机号
     */
    private synchronized String scanPhone(byte[] data, int dataWidth, int dataHeight) {
        // Synchronized so a frame cannot overlap another phone scan or onDestroy ending the
        // engine.
        isProcessing=true;
        long start = System.currentTimeMillis();
        Bitmap bitmap=null;
        String result = null;
        if(mTessBaseAPI==null){
            initTessApi();
        }
        try {
            // 扫描框坐标换算到未旋转的摄像头数据上
            Rect scanRect = mScanBoxView.getScanBoxAreaRect(dataWidth);
            // Maps the box from rotated coordinates back to the raw frame by undoing the clockwise
            // turn. Rotated (left, top, w, h) becomes raw x = top, y = dataHeight - w - left,
            // width h, height w. With dataHeight 720 and a box at left 100, top 200, size 400x300,
            // the raw crop spans x 200..500 and y 220..620.
            int x=scanRect.top;
            int y=dataHeight-scanRect.width()-scanRect.left;
            int right=scanRect.top+scanRect.height();
            int bottom=y+scanRect.width();
            scanRect=new Rect(x,y,right,bottom);
            PlanarYUVLuminanceSource source = null;

            if (scanRect != null) {//扫码摄像头的数据
                source = new PlanarYUVLuminanceSource(data, dataWidth, dataHeight, scanRect.left, scanRect.top, scanRect.width(), scanRect.height(), false);
            } else {
                source = new PlanarYUVLuminanceSource(data, dataWidth, dataHeight, 0, 0, dataWidth, dataHeight, false);
            }

            bitmap = source.renderCroppedGreyScaleBitmap();
            // The crop is rendered in raw orientation, so it is turned 90 degrees, the same turn
            // the barcode path applies to bytes, before OCR.
            bitmap=rotateBitmap(bitmap);
            mTessBaseAPI.setImage(bitmap);
            isProcessing=true;
            result = mTessBaseAPI.getUTF8Text();
            String phoneNo = QRCodeDecoder.getTelNum(result);
            // Drops the image from the engine after each read. The engine itself stays initialized
            // for the next frame.
            mTessBaseAPI.clear();

            // When no number is found, the method returns that null or empty value instead of
            // JSON, and the image is only Base64-encoded on success.
            if(phoneNo==null||phoneNo.length()==0){
                long end = System.currentTimeMillis();
                Log.d(TAG, "Not Found phone in " + (end - start) + " ms;phone=" + phoneNo);
                return phoneNo;
            }
            long end = System.currentTimeMillis();
            Log.d(TAG, "Found phone in " + (end - start) + " ms;phone=" + phoneNo);
            String img = ScanUtil.bitmapToBase64(bitmap);
            ScanPhoneResult scanPhoneResult=new ScanPhoneResult(phoneNo,img);
            return  new Gson().toJson(scanPhoneResult,ScanPhoneResult.class);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Any exception, including a null scan box rect at the mapping step, ends here with an
        // empty string, which differs from the null or empty value returned when no number is
        // found.
        return "";
    }

    /**
     * Compresses the NV21 frame to JPEG at quality 80, then decodes that JPEG into an RGB_565
     * bitmap. The result is null if either step fails.
     */
    public Bitmap getBitmapImageFromYUV(byte[] data, int width, int height) {
        ByteArrayOutputStream baos = null;
        byte[] rawImage = null;
        Bitmap bitmap = null;
        try {
            YuvImage yuvimage = new YuvImage(
                    data,
                    ImageFormat.NV21,
                    width,
                    height,
                    null);
            baos = new ByteArrayOutputStream();
            yuvimage.compressToJpeg(new Rect(0, 0, width, height), 80, baos);
            rawImage = baos.toByteArray();
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inPreferredConfig = Bitmap.Config.RGB_565;
            bitmap = BitmapFactory.decodeByteArray(rawImage, 0, rawImage.length, options);

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (baos != null) {
                try {
                    baos.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        return bitmap;
    }

    /**
     * Returns a new filtered bitmap turned 90 degrees clockwise, so its width and height swap.
     */
    public Bitmap rotateBitmap(Bitmap b) {
        Matrix m = new Matrix();
        m.postRotate(90);
        return Bitmap.createBitmap(
                        b,
                        0,
                        0,
                        b.getWidth(),
                        b.getHeight(),
                        m,
                        true);
    }

    /**
     * Scales proportionally so that the width becomes 480, while narrower bitmaps are returned
     * unchanged. For example, a 1280x720 bitmap scales by 0.375 to 480x270.
     */
    public static Bitmap zoomImg(Bitmap bm) {
        // 获得图片的宽高
        int width = bm.getWidth();
        int height = bm.getHeight();

        int maxWidth=480;
        if(width<maxWidth){
            return bm;
        }
        // 计算缩放比例
        float scaleWidth = ((float) maxWidth) / width;

        // 取得想要缩放的matrix参数
        Matrix matrix = new Matrix();
        matrix.postScale(scaleWidth, scaleWidth);

        // 得到新的图片
        return Bitmap.createBitmap(bm, 0, 0, width, height, matrix,
                true);
    }

    /**
     * Uses the whole frame, not the scan box. It is converted, rotated and then shrunk before
     * encoding, and any failure, such as a null bitmap from conversion, yields an empty string.
     */
    private String scanPhoto(byte[] data, int dataWidth, int dataHeight) {

        try {
            Bitmap bitmap=getBitmapImageFromYUV(data, dataWidth, dataHeight);

            bitmap=rotateBitmap(bitmap);
            bitmap=zoomImg(bitmap);
            String imgUrl= ScanUtil.bitmapToBase64(bitmap);
            return  "data:image/png;base64," +imgUrl;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return "";
    }

    /**
     * Ends the OCR engine with the view; a frame still being read is finished first.
     */
    @Override
    public synchronized void onDestroy() {
        super.onDestroy();
        if (mTessBaseAPI != null) {
            mTessBaseAPI.end();
            mTessBaseAPI = null;
        }
    }

    @Override
    public String processData(byte[] data, int dataWidth, int dataHeight, boolean isRetry) {
        // The type is read fresh for every frame, so switching modes on the scan box takes effect
        // on the next call. Any type other than the four handled here gives null.
        ScanType scanType = mScanBoxView.getScanType();

        if (scanType == ScanType.Phone) {
            return scanPhone(data, dataWidth, dataHeight);
        } else if (scanType == ScanType.QRCode || scanType == ScanType.BarCode) {
            return scanQrcode(scanType, data, dataWidth, dataHeight);
        }else if (scanType == ScanType.Photo){
            return scanPhoto(data, dataWidth, dataHeight);
        }
        return null;
    }

}

/*
 * Stand-in for YuvImage.compressToJpeg, which Robolectric leaves undone (it returns false and
 * writes nothing). This Robolectric shadow turns the NV21 frame into a Bitmap and compresses that
 * for real. Registered for every test in robolectric.properties.
 */
package cn.ixrivel.lgyxscanner;

import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.YuvImage;

import java.io.OutputStream;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

@Implements(YuvImage.class)
public class ShadowNv21YuvImage {
    @RealObject
    private YuvImage realImage;

    @Implementation
    protected boolean compressToJpeg(Rect rectangle, int quality, OutputStream stream) {
        byte[] data = realImage.getYuvData();
        int width = realImage.getWidth();
        int height = realImage.getHeight();
        int[] argb = new int[width * height];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int uv = width * height + (y / 2) * width + (x & ~1);
                double luma = data[y * width + x] & 0xff;
                double v = (data[uv] & 0xff) - 128;
                double u = (data[uv + 1] & 0xff) - 128;
                argb[y * width + x] = 0xff000000
                        | CameraStandIn.clamp(luma + 1.402 * v) << 16
                        | CameraStandIn.clamp(luma - 0.344136 * u - 0.714136 * v) << 8
                        | CameraStandIn.clamp(luma + 1.772 * u);
            }
        }
        Bitmap bitmap = Bitmap.createBitmap(argb, width, height, Bitmap.Config.ARGB_8888);
        bitmap = Bitmap.createBitmap(bitmap, rectangle.left, rectangle.top, rectangle.width(), rectangle.height());
        return bitmap.compress(Bitmap.CompressFormat.JPEG, quality, stream);
    }
}

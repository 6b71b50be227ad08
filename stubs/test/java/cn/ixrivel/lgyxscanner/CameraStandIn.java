/*
 * Stand-in for the device camera, for tests. Robolectric opens android.hardware.Camera, but no
 * picture ever comes through it: this turns a picture, upright as the user holds the phone, into
 * one NV21 frame of the open camera's preview size, turned the way a back camera's sensor delivers
 * it, and hands it to the preview callback that ScanView set.
 */
package cn.ixrivel.lgyxscanner;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.hardware.Camera;

public final class CameraStandIn {

    private CameraStandIn() {
    }

    public static void show(ScanView scanView, Bitmap picture) {
        Camera camera = scanView.mCamera;
        Camera.Size size = camera.getParameters().getPreviewSize();
        // The sensor lies a quarter turn clockwise from the upright picture.
        Matrix matrix = new Matrix();
        matrix.postRotate(-90);
        Bitmap sensor = Bitmap.createBitmap(picture, 0, 0, picture.getWidth(), picture.getHeight(), matrix, true);
        sensor = Bitmap.createScaledBitmap(sensor, size.width, size.height, true);
        shadowOf(camera).invokePreviewCallback(toNv21(sensor));
    }

    /** Full-range BT.601: a Y plane, then V and U interleaved for each 2x2 block. */
    static byte[] toNv21(Bitmap bitmap) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int[] argb = new int[width * height];
        bitmap.getPixels(argb, 0, width, 0, 0, width, height);
        byte[] nv21 = new byte[width * height * 3 / 2];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int c = argb[y * width + x];
                int r = (c >> 16) & 0xff, g = (c >> 8) & 0xff, b = c & 0xff;
                nv21[y * width + x] = (byte) clamp(0.299 * r + 0.587 * g + 0.114 * b);
                if (y % 2 == 0 && x % 2 == 0) {
                    int uv = width * height + (y / 2) * width + x;
                    nv21[uv] = (byte) clamp(0.5 * r - 0.418688 * g - 0.081312 * b + 128);
                    nv21[uv + 1] = (byte) clamp(-0.168736 * r - 0.331264 * g + 0.5 * b + 128);
                }
            }
        }
        return nv21;
    }

    static int clamp(double value) {
        return (int) Math.max(0, Math.min(255, Math.round(value)));
    }
}

/*
 * Crops a rectangle out of the luminance bytes at the start of a camera frame and turns it into an
 * opaque grey ARGB bitmap, optionally mirrored left to right. The constructor checks the rectangle
 * against the frame size once, so renderCroppedGreyScaleBitmap indexes the array with no further
 * bounds checks.
 */
package cn.ixrivel.lgyxscanner;

import android.graphics.Bitmap;

/**
 * 摄像头 YUV 数据（NV21 等）中一块区域的亮度（Y 平面）。
 */
public class PlanarYUVLuminanceSource {
    private final byte[] yuvData;
    private final int dataWidth;
    private final int left;
    private final int top;
    private final int width;
    private final int height;
    private final boolean reverseHorizontal;

    public PlanarYUVLuminanceSource(byte[] yuvData, int dataWidth, int dataHeight, int left, int top,
                                    int width, int height, boolean reverseHorizontal) {
        // The crop must lie wholly inside dataWidth by dataHeight. For example, in a 4x3 frame,
        // left 3 with width 2 reaches column 5 and is rejected. dataHeight is used only for this
        // check and is not stored.
        if (left < 0 || top < 0 || width <= 0 || height <= 0
                || left + width > dataWidth || top + height > dataHeight) {
            throw new IllegalArgumentException("Crop rectangle does not fit within image data.");
        }
        this.yuvData = yuvData;
        this.dataWidth = dataWidth;
        this.left = left;
        this.top = top;
        this.width = width;
        this.height = height;
        this.reverseHorizontal = reverseHorizontal;
    }

    /**
     * 区域的灰度图
     */
    public Bitmap renderCroppedGreyScaleBitmap() {
        int[] pixels = new int[width * height];
        for (int y = 0; y < height; y++) {
            // Y bytes are stored row by row, dataWidth bytes per row, so each crop row starts at
            // (y + top) * dataWidth + left.
            int inputOffset = (y + top) * dataWidth + left;
            for (int x = 0; x < width; x++) {
                // The & 0xff turns the signed byte into 0..255. Mirroring reads column width - 1 -
                // x of the crop row.
                int grey = yuvData[inputOffset + (reverseHorizontal ? width - 1 - x : x)] & 0xff;
                // Multiplying by 0x010101 copies grey into red, green and blue, so grey 100 (0x64)
                // becomes 0xFF646464 with full alpha.
                pixels[y * width + x] = 0xFF000000 | (grey * 0x00010101);
            }
        }
        return Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888);
    }
}

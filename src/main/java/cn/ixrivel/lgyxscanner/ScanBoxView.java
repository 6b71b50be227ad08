/*
 * Draws a centred scan box over the camera preview, dims everything outside it, outlines it and
 * prints a tip above or below it. The box shape follows the current ScanType. getBoxRect is the
 * single place the geometry is computed: onDraw uses it in view pixels, and getScanBoxAreaRect
 * scales it to frame pixels so the decoder crops the same region the user sees. Each setter calls
 * invalidate so the next draw picks up the change.
 */
package cn.ixrivel.lgyxscanner;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.View;

/**
 * 扫描框及其提示文字。框居中，宽为视图的 4/5（二维码为 3/5），高为宽的 1/2（条码）、1/4（手机号）或与宽相同（二维码）。
 */
public class ScanBoxView extends View {
    /**
     * A fresh view shows the bar-code box, which is wide and half as high as it is wide.
     */
    private ScanType mScanType = ScanType.BarCode;
    private boolean mTipTextBelow = true;
    /**
     * One Paint serves the mask, the outline and the text. Each part of onDraw sets its own style
     * and colour before drawing, because the previous part left its settings on the Paint.
     */
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public ScanBoxView(Context context) {
        super(context);
    }

    public ScanType getScanType() {
        return mScanType;
    }

    void setScanType(ScanType scanType) {
        mScanType = scanType;
        invalidate();
    }

    void setTipTextBelow(boolean below) {
        mTipTextBelow = below;
        invalidate();
    }

    private Rect getBoxRect() {
        // Multiplying before dividing keeps integer precision. On a view 1080 wide, a QR box is
        // 1080 * 3 / 5 = 648 and any other type gets 1080 * 4 / 5 = 864.
        int boxWidth = getWidth() * (mScanType == ScanType.QRCode ? 3 : 4) / 5;
        // With width 864, a phone box is 864 / 4 = 216 high and a bar-code box 864 / 2 = 432. A QR
        // box is square at 648.
        int boxHeight = mScanType == ScanType.QRCode ? boxWidth : boxWidth / (mScanType == ScanType.Phone ? 4 : 2);
        int left = (getWidth() - boxWidth) / 2;
        int top = (getHeight() - boxHeight) / 2;
        return new Rect(left, top, left + boxWidth, top + boxHeight);
    }

    /**
     * 扫描框在竖直摆正的预览帧中的位置。预览按高度铺满本视图，previewHeight 是摆正后帧的高（即摄像头预览的宽）；
     * 竖屏时视图的宽高比不大于帧的宽高比，所以框在帧内。还没有布局时返回 null。
     */
    public Rect getScanBoxAreaRect(int previewHeight) {
        // Before layout the height is 0 and the ratio would not be finite, so callers get null and
        // must ask again later.
        if (getHeight() == 0) {
            return null;
        }
        Rect box = getBoxRect();
        // Only the height sets the scale. For example, previewHeight 720 with a view height of
        // 1920 gives 0.375, so a box top at 744 maps to 279 in the frame.
        float ratio = 1f * previewHeight / getHeight();
        return new Rect((int) (box.left * ratio), (int) (box.top * ratio),
                (int) (box.right * ratio), (int) (box.bottom * ratio));
    }

    private String getTipText() {
        switch (mScanType) {
            case BarCode:
                return "将条码放入框内，即可自动扫描";
            case QRCode:
                return "将二维码放入框内，即可自动扫描";
            case Phone:
                return "将手机号放入框内，即可自动识别";
            default:
                return "";
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        Rect box = getBoxRect();
        // 框外半透明遮罩
        mPaint.setStyle(Paint.Style.FILL);
        mPaint.setColor(0x80000000);
        // Top and bottom bands span the full width, and the side strips cover only box.top to
        // box.bottom. The four rectangles never overlap, so the translucent black is not doubled
        // at the corners.
        canvas.drawRect(0, 0, getWidth(), box.top, mPaint);
        canvas.drawRect(0, box.bottom, getWidth(), getHeight(), mPaint);
        canvas.drawRect(0, box.top, box.left, box.bottom, mPaint);
        canvas.drawRect(box.right, box.top, getWidth(), box.bottom, mPaint);
        // 框线
        float density = getResources().getDisplayMetrics().density;
        mPaint.setStyle(Paint.Style.STROKE);
        // The 2dp stroke is converted to pixels with the display density.
        mPaint.setStrokeWidth(2 * density);
        mPaint.setColor(Color.GREEN);
        canvas.drawRect(box, mPaint);
        // 提示文字
        mPaint.setStyle(Paint.Style.FILL);
        mPaint.setColor(Color.WHITE);
        mPaint.setTextSize(14 * density);
        mPaint.setTextAlign(Paint.Align.CENTER);
        // Text is drawn upward from its baseline. Below the box, the baseline sits 24dp under the
        // bottom edge to leave room for the glyphs. Above the box, the baseline sits 12dp over the
        // top edge.
        float y = mTipTextBelow ? box.bottom + 24 * density : box.top - 12 * density;
        // CENTER alignment makes x the middle of the text, so half the view width centres it.
        canvas.drawText(getTipText(), getWidth() / 2f, y, mPaint);
    }
}

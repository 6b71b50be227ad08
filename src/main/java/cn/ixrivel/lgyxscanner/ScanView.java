/*
 * Shows the camera preview in a full-size SurfaceView with a ScanBoxView on top and runs frames
 * through a subclass's processData. startCamera opens the camera and registers this view for
 * frames. The preview starts once both the camera and the surface exist, whichever comes second.
 * startSpot arms recognition. Each armed frame is decoded on a new thread while later frames are
 * dropped, and the result is posted to the main thread, where a non-empty result disarms scanning
 * and goes to the delegate. stopCamera, surfaceDestroyed and onDestroy undo these steps.
 */
package cn.ixrivel.lgyxscanner;

import android.content.Context;
import android.hardware.Camera;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.RelativeLayout;

import cn.ixrivel.lgyxscanner.net.MainHandler;

import java.io.IOException;

/**
 * 相机预览及其上的扫描框。预览帧在后台线程交给 processData 识别，结果在 UI 线程交给 Delegate。
 */
public abstract class ScanView extends RelativeLayout implements SurfaceHolder.Callback, Camera.PreviewCallback {
    protected Camera mCamera;
    protected ScanBoxView mScanBoxView;
    private SurfaceView mSurfaceView;
    private Delegate mDelegate;
    /**
     * Set in surfaceCreated and cleared in surfaceDestroyed. startPreview checks it because
     * setPreviewDisplay needs a live surface.
     */
    private boolean mSurfaceCreated = false;
    // 是否在等待下一帧来识别
    private boolean mSpotAble = false;
    // 是否有一帧正在识别
    boolean mProcessing = false;

    public interface Delegate {
        void onScanQRCodeSuccess(String result);

        void onScanQRCodeOpenCameraError();
    }

    public ScanView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // The surface is added before the box, so the box is drawn over the preview.
        mSurfaceView = new SurfaceView(context);
        mSurfaceView.getHolder().addCallback(this);
        addView(mSurfaceView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        mScanBoxView = new ScanBoxView(context);
        addView(mScanBoxView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public void setDelegate(Delegate delegate) {
        mDelegate = delegate;
    }

    /**
     * 打开后置相机并开始预览；已打开时什么也不做。
     */
    public void startCamera() {
        if (mCamera != null) {
            return;
        }
        try {
            // Any exception while opening or configuring, such as the camera being in use, clears
            // mCamera and reports to the delegate. This lets a later startCamera try again.
            mCamera = Camera.open();
            // 竖屏显示
            mCamera.setDisplayOrientation(90);
            mCamera.setPreviewCallback(this);
            // If the surface is not ready yet, this returns without a preview and surfaceCreated
            // starts it later.
            startPreview();
        } catch (Exception e) {
            e.printStackTrace();
            mCamera = null;
            if (mDelegate != null) {
                mDelegate.onScanQRCodeOpenCameraError();
            }
        }
    }

    private void startPreview() {
        // 预览要等到 Surface 创建之后
        if (mCamera == null || !mSurfaceCreated) {
            return;
        }
        try {
            mCamera.setPreviewDisplay(mSurfaceView.getHolder());
            mCamera.startPreview();
        } catch (IOException e) {
            // A failure to attach the surface is only logged. The camera stays open without a
            // preview, and startCamera will not retry because mCamera is set.
            e.printStackTrace();
        }
    }

    public void stopCamera() {
        // Disarming comes first, so a result still being decoded is dropped by the posted
        // runnable's mSpotAble check.
        mSpotAble = false;
        if (mCamera == null) {
            return;
        }
        // The callback is cleared before release so no frame is delivered to a released camera.
        mCamera.setPreviewCallback(null);
        mCamera.stopPreview();
        mCamera.release();
        mCamera = null;
    }

    public void onDestroy() {
        stopCamera();
        // Clearing the delegate makes any result posted afterwards return early.
        mDelegate = null;
    }

    /**
     * 识别下一帧，直到得到结果为止；得到结果后停止识别。
     */
    public void startSpot() {
        // Only sets a flag. Frames arrive only while the preview runs, so nothing is recognised
        // until the camera and surface are both up.
        mSpotAble = true;
    }

    public void showScanRect() {
        mScanBoxView.setVisibility(VISIBLE);
    }

    public void hiddenScanRect() {
        mScanBoxView.setVisibility(INVISIBLE);
    }

    public void changeScanType(ScanType scanType) {
        mScanBoxView.setScanType(scanType);
    }

    public void setScanTipTextBelow(boolean below) {
        mScanBoxView.setTipTextBelow(below);
    }

    public void openFlashlight() {
        setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
    }

    public void closeFlashlight() {
        setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
    }

    private void setFlashMode(String flashMode) {
        if (mCamera == null) {
            return;
        }
        Camera.Parameters parameters = mCamera.getParameters();
        parameters.setFlashMode(flashMode);
        mCamera.setParameters(parameters);
    }

    /**
     * Each frame's bytes are either dropped or handed to exactly one worker thread.
     */
    @Override
    public void onPreviewFrame(final byte[] data, Camera camera) {
        // 没有要求识别，或上一帧还在识别时，丢弃这一帧
        if (!mSpotAble || mProcessing) {
            return;
        }
        mProcessing = true;
        final Camera.Size size = camera.getParameters().getPreviewSize();
        // One thread per accepted frame. mProcessing is cleared only after the result is handled
        // on the main thread, so at most one decode runs at a time.
        new Thread(new Runnable() {
            @Override
            public void run() {
                final String result = processData(data, size.width, size.height, false);
                MainHandler.getInstance().post(new Runnable() {
                    @Override
                    public void run() {
                        mProcessing = false;
                        // A null or empty result leaves scanning armed, so the next frame is
                        // tried. A result arriving after stopCamera or onDestroy is discarded.
                        if (result == null || result.length() == 0 || !mSpotAble || mDelegate == null) {
                            return;
                        }
                        // Disarming before the callback makes later frames wait for a new
                        // startSpot.
                        mSpotAble = false;
                        mDelegate.onScanQRCodeSuccess(result);
                    }
                });
            }
        }).start();
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        mSurfaceCreated = true;
        startPreview();
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        mSurfaceCreated = false;
        // The preview stops but the camera stays open. The next surfaceCreated restarts the
        // preview through startPreview.
        if (mCamera != null) {
            mCamera.stopPreview();
        }
    }

    /**
     * Called off the main thread with the raw frame and the camera's preview width and height. A
     * null or empty return means nothing was recognised.
     */
    public abstract String processData(byte[] data, int dataWidth, int dataHeight, boolean isRetry);
}

/*
 * Supplies the shared behaviour of the scanning activities. An outcome goes back to the caller as
 * an OK result with "code" and "result" extras, and then the activity finishes. A subclass calls
 * requestCodeQRCodePermissions, which starts the scanner at once if camera and storage access are
 * already held, or asks for them through EasyPermissions. A grant leads to startScanner, while a
 * denial or a camera error ends the activity with code "no". Success and failure sounds play on
 * short-lived MediaPlayer instances, and a needPhoneScan flag persists in the "scan" preferences.
 */
package cn.ixrivel.lgyxscanner;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.widget.Toast;

import java.util.List;

import pub.devrel.easypermissions.AfterPermissionGranted;
import pub.devrel.easypermissions.EasyPermissions;

public abstract class BaseScanActivity extends Activity implements ScanView.Delegate, EasyPermissions.PermissionCallbacks {

    /**
     * Links the permission request, its callbacks and the annotated retry method; all of them must
     * use this same value.
     */
    private static final int REQUEST_CODE_QRCODE_PERMISSIONS = 1;

    protected ScanView mScanView;

    /**
     * Releases a sound's player once it has played.
     */
    static final MediaPlayer.OnCompletionListener RELEASE_ON_COMPLETION = new MediaPlayer.OnCompletionListener() {
        @Override
        public void onCompletion(MediaPlayer mp) {
            mp.release();
        }
    };


    /**
     * Both failure paths pass "no" as the code, and the extras reach the caller only after finish
     * closes this activity.
     */
    protected void doResult(String iResult, String iInfo) {
        Intent vIntent = new Intent();
        vIntent.putExtra("code", iResult);
        vIntent.putExtra("result", iInfo);
        setResult(RESULT_OK, vIntent);
        finish();

    }

    protected void playFail() {
        MediaPlayer vMediaPlayer = MediaPlayer.create(this, R.raw.fail);
        vMediaPlayer.start();
        // Each player is released by the shared listener once playback ends, so no reference to it
        // is kept here.
        vMediaPlayer.setOnCompletionListener(RELEASE_ON_COMPLETION);
    }

    protected void playSuccess() {
        MediaPlayer vMediaPlayer = MediaPlayer.create(this, R.raw.success);
        vMediaPlayer.start();
        vMediaPlayer.setOnCompletionListener(RELEASE_ON_COMPLETION);
    }

    public boolean getNeedPhoneScan() {

        SharedPreferences vSharedPreferences = getSharedPreferences("scan", Context.MODE_PRIVATE);
        // This returns true until setNeedPhoneScan has stored a value.
        return vSharedPreferences.getBoolean("needPhoneScan", true);
    }
    public void setNeedPhoneScan(boolean iNeedPhoneScan) {
        SharedPreferences.Editor vEditor = getSharedPreferences("scan", Context.MODE_PRIVATE).edit();
        vEditor.putBoolean("needPhoneScan", iNeedPhoneScan);
        // apply writes in the background, so an immediate getNeedPhoneScan still sees the new
        // value from memory.
        vEditor.apply();
    }

    @Override
    public void onScanQRCodeOpenCameraError() {
        Toast.makeText(this, "打开相机出错", Toast.LENGTH_SHORT).show();
        doResult("no", "打开相机出错");
    }

    @Override
    public void onScanQRCodeSuccess(String result) {

    }

    public void showBillCancelConfirmDialog() {

    }


    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // EasyPermissions reads the result and calls onPermissionsGranted or onPermissionsDenied
        // on this activity.
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
    }

    @Override
    public void onPermissionsGranted(int requestCode, List<String> perms) {
        startScanner();
    }

    @Override
    public void onPermissionsDenied(int requestCode, List<String> perms) {
        Toast.makeText(this, "您拒绝使用相机权限，打开相机失败", Toast.LENGTH_SHORT).show();
        doResult("no", "您拒绝使用相机权限，打开相机失败");
    }

    private String[] permissions = new String[]{Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE};

    /**
     * Because of the annotation, EasyPermissions runs this method again once every permission for
     * this request code is granted.
     */
    @AfterPermissionGranted(REQUEST_CODE_QRCODE_PERMISSIONS)
    protected void requestCodeQRCodePermissions() {
        if (!EasyPermissions.hasPermissions(this, permissions)) {
            EasyPermissions.requestPermissions(this, "扫描需要使用您的相机权限", REQUEST_CODE_QRCODE_PERMISSIONS, permissions);
        } else {
            startScanner();
        }
    }

    /**
     * This does nothing here; both permission paths reach it once access is granted.
     */
    protected void startScanner(){

    }

}

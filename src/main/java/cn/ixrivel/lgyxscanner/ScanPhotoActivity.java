/*
 * Runs a camera flow that can scan a barcode for an order number and then capture a photo,
 * returning both as JSON. onStart asks for camera and storage permissions. Once they are granted,
 * startScanner parses the "json" intent extra and calls doScan. doScan picks the next step from
 * haveOrderNo, havePhoto and needBarcode. Each ScanView success callback records its value and
 * calls doScan again until nothing is left, and every call to finish goes through doResult.
 */
package cn.ixrivel.lgyxscanner;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Bundle;
import androidx.appcompat.app.AppCompatActivity;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import cn.ixrivel.lgyxscanner.entity.PhotoIn;
import cn.ixrivel.lgyxscanner.entity.PhotoOut;

import com.google.gson.Gson;

import java.util.List;
import java.util.logging.Logger;

import pub.devrel.easypermissions.AfterPermissionGranted;
import pub.devrel.easypermissions.EasyPermissions;

public class ScanPhotoActivity extends AppCompatActivity implements ScanView.Delegate, EasyPermissions.PermissionCallbacks{
    /**
     * The returned intent carries only "code" and "result", so the PhotoOut JSON is exposed only
     * through this static field; doResult never clears it on cancel or error.
     */
    public static String scanResult;
    public static Logger log = Logger.getLogger(ScanAllActivity.class.getSimpleName());
    private static final int REQUEST_CODE_QRCODE_PERMISSIONS = 1;
    private ScanType mScanType;
    private ScanView mScanView;
    private String[] permissions = new String[] {Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE};
    /**
     * These three flags are the step state that doScan reads on every call; they survive onStop,
     * so a restart resumes at the pending step.
     */
    private boolean haveOrderNo = false;
    private boolean havePhoto = false;
    private boolean needBarcode = false;
    private  String mOrderNo = "";
    private String mPhoto = "";
    private PhotoIn mPhotoIn = null;
    /**
     * Kept here so that startScan can turn the lamp back on after each camera restart.
     */
    private boolean mIsLightOff = true;
    /**
     * Photo-mode results count only after the capture button sets this, so a frame delivered
     * before the press is not stored.
     */
    private boolean mCameraClick = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_scan_photo);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        //拍照形态 选择按钮
        Button btnComplete = this.findViewById(R.id.btnComplete);
        btnComplete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mCameraClick = true;
                // In Photo mode the recognition started here reports the captured image through
                // onScanQRCodeSuccess.
                mScanView.startSpot();
            }
        });
        //取消按钮
        Button btnCancel = findViewById(R.id.choose_cancel);
        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                doResult("no", "取消了扫描");
            }
        });
        //返回文字按钮
        TextView tvReturn = findViewById(R.id.tvReturnBack);
        tvReturn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                doResult("no", "取消了扫描");
            }
        });

        final ImageView ivLamp = findViewById(R.id.ivLamp);
        ivLamp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ImageView ivLamp = (ImageView)v;
                // Flips the stored state first, then swaps the icon and drives the flashlight to
                // match it.
                if(mIsLightOff){
                    mIsLightOff = false;
                    ivLamp.setImageResource(R.drawable.capture_light_on);
                    mScanView.openFlashlight();
                }else{
                    mIsLightOff = true;
                    ivLamp.setImageResource(R.drawable.capture_light_off);
                    mScanView.closeFlashlight();
                }
            }
        });

        mScanView = findViewById(R.id.zxingview);
        mScanView.setDelegate(this);
    }


    /**
     * A missing or empty extra, a parse exception, or a null parse result all end in
     * doResult("no") before any scanning starts.
     */
    private void startScanner(){
            Intent intent = getIntent();
            String json = intent.getStringExtra("json");
            if(json != null && json.length() > 0){
                Gson gson = new Gson();
                try{
                    mPhotoIn = gson.fromJson(json, PhotoIn.class);
                    if(mPhotoIn == null){
                        doResult("no", "数据参数出错");
                        return;
                    }
                }catch(Exception e){
                    e.printStackTrace();
                    doResult("no", "数据参数出错");
                    return;
                }
                needBarcode = mPhotoIn.isNeedBarcode();
                doScan();
            }else{
                doResult("no", "数据参数出错");
            }
    }

    /**
     * Trace with needBarcode true: first call has no order number, so it enters BarCode mode;
     * after a barcode it enters Photo mode with the number in the hint; after a photo neither
     * branch sets startScan, so it stops and returns "yes". With needBarcode false the order
     * number stays "".
     */
    private void doScan(){
        boolean startScan = false;
        Button btnComplete = this.findViewById(R.id.btnComplete);
        Button btnCancel = findViewById(R.id.choose_cancel);
        TextView tvHint = findViewById(R.id.tvPhotoTip);
        if(!haveOrderNo && needBarcode){   //条码 未拍照
            mScanType = ScanType.BarCode;
            startScan = true;
            mScanView.setScanTipTextBelow(true);
            btnCancel.setVisibility(View.VISIBLE);
            btnComplete.setVisibility(View.GONE);
            tvHint.setText("第一步：扫描快递单号");
        }else{
            if(!havePhoto){
                mScanType = ScanType.Photo;
                startScan = true;
                btnCancel.setVisibility(View.GONE);
                btnComplete.setVisibility(View.VISIBLE);
                if(needBarcode){
                    tvHint.setText("第二步：拍照，单号：" + mOrderNo);
                }else {
                    tvHint.setText("");
                }

            }
        }

        if(startScan){
            startScan(mScanType);
        }else{
            stopScan();
            //完整返回
            PhotoOut pt = new PhotoOut(mOrderNo, mPhoto);
            Gson gson = new Gson();
            scanResult = gson.toJson(pt, PhotoOut.class);
            doResult("yes", "");
        }
    }

    /**
     * Barcode mode shows the frame and starts recognition at once, while Photo mode hides it and
     * waits for the capture button to call startSpot.
     */
    private void startScan(ScanType st){
        mScanView.startCamera();
        if(st == ScanType.BarCode){
            mScanView.showScanRect();
            mScanView.startSpot();
        }
        else if(st == ScanType.Photo){
            mScanView.hiddenScanRect();
        }
        mScanView.changeScanType(st);

        // Reapplies a lamp the user switched on, since the camera was just restarted.
        if(!mIsLightOff){
            mScanView.openFlashlight();
        }
    }

    private void stopScan(){
        mScanView.stopCamera();
        mScanView.hiddenScanRect();
        mScanView.stopCamera();
    }

    /**
     * Always sets RESULT_OK, so callers must read "code" ("yes" or "no") to tell success from
     * cancel or failure.
     */
    private void doResult(String code, String result){
        Intent returnIntent = new Intent();
        returnIntent.putExtra("code", code);
        returnIntent.putExtra("result" , result);
        setResult(Activity.RESULT_OK , returnIntent);
        finish();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Runs on every start, so returning from the background goes through startScanner again
        // and reopens the camera at the step kept in the flags.
        requestCodeQRCodePermissions();

    }

    @Override
    protected void onStop() {
        mScanView.stopCamera();
        super.onStop();
    }


    @Override
    public void onBackPressed() {
        doResult("no", "取消了扫描");
    }

    @Override
    protected void onDestroy() {
        mScanView.onDestroy();
        super.onDestroy();
    }

    private void playCamera(){
        MediaPlayer paizhao = MediaPlayer.create(this, R.raw.paizhao);
        paizhao.start();
        // Releases each player when its sound finishes, as a new one is created per call.
        paizhao.setOnCompletionListener(BaseScanActivity.RELEASE_ON_COMPLETION);
    }
    private void playSuccess(){
        MediaPlayer success = MediaPlayer.create(this, R.raw.success);
        success.start();
        success.setOnCompletionListener(BaseScanActivity.RELEASE_ON_COMPLETION);
    }
    @Override
    public void onScanQRCodeSuccess(String result) {
        // When a Photo-mode result arrives before the capture click, nothing is stored, but doScan
        // still runs and restarts Photo mode.
        if(mScanType == ScanType.BarCode){
            playSuccess();
            haveOrderNo = true;
            mOrderNo = result;
        }else if(mScanType == ScanType.Photo && mCameraClick){
            playCamera();
            havePhoto = true;
            mPhoto = result;
        }
        doScan();
    }

    @Override
    public void onScanQRCodeOpenCameraError() {
        Toast.makeText(this, "打开相机出错", Toast.LENGTH_SHORT).show();
        doResult("no", "打开相机出错");
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
    }

    @Override
    public void onPermissionsGranted(int requestCode, List<String> perms) {
        // EasyPermissions routes the grant here from onRequestPermissionsResult, and scanning
        // begins with the intent data.
        startScanner();
    }

    @Override
    public void onPermissionsDenied(int requestCode, List<String> perms) {
        Toast.makeText(this, "您拒绝使用相机权限，打开相机失败", Toast.LENGTH_SHORT).show();
        // A denial ends the activity with "no" rather than asking again.
        doResult("no", "您拒绝使用相机权限，打开相机失败");
    }

    /**
     * EasyPermissions calls this annotated method again once every requested permission is
     * granted, and it then takes the else branch.
     */
    @AfterPermissionGranted(REQUEST_CODE_QRCODE_PERMISSIONS)
    private void requestCodeQRCodePermissions() {
        if (!EasyPermissions.hasPermissions(this, permissions)) {
            EasyPermissions.requestPermissions(this, "扫描需要使用您的相机权限", REQUEST_CODE_QRCODE_PERMISSIONS, permissions);
        }else{
            startScanner();
        }
    }
}

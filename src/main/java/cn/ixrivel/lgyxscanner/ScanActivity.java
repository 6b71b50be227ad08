/*
 * Runs a camera scan session for a caller and hands the outcome back through setResult. Once
 * camera and storage permissions are granted, startScanner parses the json intent extra into
 * ScanIn, and ScanOut records which of three steps, barcode, QR code and phone, are still pending.
 * doScan starts the camera for the first pending step, and each decode callback stores its value
 * and calls doScan again until nothing is left. Cancel buttons, bad input, camera errors and
 * refused permissions end the session early with code no.
 */
package cn.ixrivel.lgyxscanner;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaPlayer;
import android.os.Bundle;
import androidx.appcompat.app.AppCompatActivity;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import cn.ixrivel.lgyxscanner.entity.ScanIn;
import cn.ixrivel.lgyxscanner.entity.ScanOut;
import cn.ixrivel.lgyxscanner.entity.ScanPhoneResult;

import com.google.gson.Gson;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

import pub.devrel.easypermissions.AfterPermissionGranted;
import pub.devrel.easypermissions.EasyPermissions;

public class ScanActivity extends AppCompatActivity implements ScanView.Delegate, EasyPermissions.PermissionCallbacks {
    public static Logger log = Logger.getLogger(ScanAllActivity.class.getSimpleName());



    /**
     * A true flag means that step is done or was not asked for; the whole object is returned to
     * the caller as JSON.
     */
    private ScanOut mOut;

    /**
     * Tells onScanQRCodeSuccess which field the decoded string fills.
     */
    private ScanType mScanType;




    private ScanIn mIn;

    private ScanView mScanView;

    private static final int REQUEST_CODE_QRCODE_PERMISSIONS = 1;

    private String[] permissions = {Manifest.permission.CAMERA,
            Manifest.permission.READ_EXTERNAL_STORAGE};

    private int timeout = 60;
    private int second = 0;
    private boolean mIsLightOff = true;

    /**
     * Counts how often each phone reading was seen, so one misread is not accepted; nothing here
     * clears it, even when the steps restart.
     */
    private Map<String, Integer> goodResult = new HashMap<String, Integer>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_scan);


        this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);



        TextView returnBack = findViewById(R.id.tvReturnBack);
        returnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ScanActivity.this.doResult("no", "取消");
            }
        });

        ImageView ivLamp = findViewById(R.id.ivLamp);
        ivLamp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ImageView iv = (ImageView) view;
                // mIsLightOff mirrors the torch, so icon and flashlight switch together on each
                // tap.
                if (mIsLightOff) {
                    // 打开
                    mIsLightOff = false;
                    iv.setImageResource(R.drawable.capture_light_on);
                    mScanView.openFlashlight();
                } else {
                    // 关闭
                    mIsLightOff = true;
                    iv.setImageResource(R.drawable.capture_light_off);
                    mScanView.closeFlashlight();
                }
            }
        });

        Button btnCancel = findViewById(R.id.choose_cancel);
        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ScanActivity.this.doResult("no", "取消");
            }
        });


        mScanView = findViewById(R.id.zxingview);
        // Decode results and camera errors come back through the Delegate methods below; scanning
        // starts only after permissions are granted.
        mScanView.setDelegate(this);
    }

    private void startScanner() {
        Intent intent = getIntent();
        String json = intent.getStringExtra("json");
        if (json == null || json.length() <= 0) {
            doResult("no", "数据参数出错");
            return;
        }
        Gson gson = new Gson();
        try {
            mIn = gson.fromJson(json, ScanIn.class);
            if (mIn == null) {
                doResult("no", "数据参数出错");
                return;
            }
        } catch (Exception e) {
            e.printStackTrace();
            doResult("no", "数据参数出错");
            return;
        }

        mOut = new ScanOut();
        // Steps the caller did not request are marked done up front so doScan skips them; phone is
        // skipped only when neither single nor multiple phone was asked for.
        if (!mIn.getBarCode()) {

            mOut.setHaveScanBarCode(true);
        }
        if (!mIn.getQrCode()) {
            mOut.setHaveScanQrCode(true);
        }
        if (!mIn.getMultiplePhone() && !mIn.getSinglePhone()) {

            mOut.setHaveScanPhone(true);
        }
        doScan();
    }

    private void doScan() {
        boolean haveScan = false;
        // Picks the first pending step in the fixed order barcode, QR code, phone; with none
        // pending, the collected ScanOut goes back as JSON with code yes.
        if (!mOut.getHaveScanBarCode()) {

            mScanType = ScanType.BarCode;
            haveScan = true;
        } else if (!mOut.getHaveScanQrCode()) {
            mScanType = ScanType.QRCode;
            haveScan = true;
        } else if (!mOut.getHaveScanPhone()) {
            mScanType = ScanType.Phone;
            haveScan = true;
        }
        if (haveScan) {
            startScan(mScanType);
        } else {
            Gson gson = new Gson();
            doResult("yes", gson.toJson(mOut, ScanOut.class));
        }
    }

    private void startScan(ScanType type) {
        mScanView.startCamera();

        mScanView.showScanRect();
        mScanView.startSpot();

        mScanView.changeScanType(type);
    }

    private void stopScan() {
        mScanView.stopCamera();
        mScanView.hiddenScanRect();

        mScanView.stopCamera();
    }

    /**
     * Every outcome, success or failure, ends with RESULT_OK; callers tell them apart by the code
     * extra, yes or no, and read the message or JSON from result.
     */
    private void doResult(String code, String result) {
        Intent resultIntent = new Intent();
        resultIntent.putExtra("code", code);
        resultIntent.putExtra("result", result);
        ScanActivity.this.setResult(Activity.RESULT_OK, resultIntent);
        ScanActivity.this.finish();
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Runs on every start, so returning from the background reparses the intent and restarts
        // from the first step.
        requestCodeQRCodePermissions();
    }

    @Override
    protected void onStop() {

        mScanView.stopCamera();
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        mScanView.onDestroy();
        super.onDestroy();
    }

    private void playSuccess() {
        MediaPlayer.create(this, R.raw.success).start();
    }

    @Override
    public void onScanQRCodeSuccess(String result) {

        if (mScanType == ScanType.BarCode) {
            mOut.setBarCode(result);
            mOut.setHaveScanBarCode(true);
        } else if (mScanType == ScanType.QRCode) {
            mOut.setQrCode(result);
            mOut.setHaveScanQrCode(true);
        } else if (mScanType == ScanType.Phone) {
            try {
                Gson gson = new Gson();
                // The phone step expects JSON; malformed text or a missing phone throws into the
                // catch, leaving the step pending so the phone scan runs again.
                ScanPhoneResult spr = gson.fromJson(result, ScanPhoneResult.class);
                if (spr != null) {
                    String phone = spr.getPhone();
                    if (phone.length() > 11) {
                        phone = phone.substring(0, 11);
                    }
                    String goodPhone = getGoodResult(phone);
                    // Only a voted result ends the phone step; an empty answer keeps scanning.
                    if (goodPhone != null && goodPhone.length() > 0) {
                        mOut.setHaveScanPhone(true);
                        mOut.setPhone(goodPhone);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
        // doScan restarts the camera for the next pending step or, when nothing is left, finishes
        // the activity.
        second = 0;
        doScan();
    }

    /**
     * base64 转为bitmap
     */
    public Bitmap base64ToBitmap(String base64Data) {
        return ScanUtil.base64ToBitmap(base64Data);
    }

    public String getGoodResult(String result) {
        // Returns null for empty input, the leading reading once one value has been seen three
        // times or all readings total ten, and an empty string otherwise. For example readings A,
        // B, A, A give A on the fourth call; ten mixed readings return the highest count, and on a
        // tie whichever HashMap iteration visits first.
        if (result == null || result.length() == 0) {
            return null;
        }
        if (goodResult.containsKey(result)) {
            // 已经存在,累加
            Integer total = goodResult.get(result);
            total++;
            goodResult.remove(result);
            goodResult.put(result, total);
        } else {
            goodResult.put(result, 1);
        }
        int totalOfSameGoodResult = 0;
        int maxSameCount = 0;
        String maxSameString = "";
        for (String key : goodResult.keySet()) {

            int val = goodResult.get(key).intValue();
            totalOfSameGoodResult += val;
            if (maxSameCount < val) {
                maxSameCount = val;
                maxSameString = key;
            }
        }
        log.info("maxValue=" + maxSameCount + ";maxKey=" + maxSameString);
        if (maxSameCount >= 3) {
            return maxSameString;
        }
        if (totalOfSameGoodResult >= 10) {
            return maxSameString;
        }
        return "";

    }

    @Override
    public void onScanQRCodeOpenCameraError() {
        Toast.makeText(this, "打开相机出错", Toast.LENGTH_SHORT).show();
        doResult("no", "打开相机出错");
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Hands the system answer to EasyPermissions, which dispatches to onPermissionsGranted or
        // onPermissionsDenied below.
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
    }

    @Override
    public void onPermissionsGranted(int requestCode, List<String> perms) {
        startScanner();
    }

    @Override
    public void onPermissionsDenied(int requestCode, List<String> perms) {
        Toast.makeText(this, "您拒绝使用相机权限，打开相机失败", Toast.LENGTH_SHORT).show();
        // A refusal ends the activity with code no after showing a toast.
        doResult("no", "您拒绝使用相机权限，打开相机失败");
    }

    // 请求二维码相关权限（需要使用多个权限）
    @AfterPermissionGranted(REQUEST_CODE_QRCODE_PERMISSIONS)
    private void requestCodeQRCodePermissions() {
        // When permissions are missing, the request shows the rationale text and the answer
        // arrives through onRequestPermissionsResult; otherwise scanning starts at once.
        if (!EasyPermissions.hasPermissions(this, permissions)) {
            EasyPermissions.requestPermissions(this, "扫描需要使用您的相机权限", REQUEST_CODE_QRCODE_PERMISSIONS, permissions);
        } else {
            startScanner();
        }
    }

}

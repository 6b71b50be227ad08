/*
 * Runs a camera capture of one parcel: first an order barcode, then, if needed, a recipient phone
 * number, and then a manual edit dialog. startScanner reads the Condition from the intent's "json"
 * extra. doScan then picks the next step from the haveOrderNo and havePhone flags, and each
 * accepted recognition sets a flag and calls doScan again. Phone readings must win a vote in
 * getGoodResult before they are taken, and a one-second runnable skips the phone step after 60
 * ticks. Confirming the dialog checks the fields against the Condition and passes a one-element
 * Bill list as JSON to doResult; cancelling clears both flags and restarts from the barcode.
 */
package cn.ixrivel.lgyxscanner;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import cn.ixrivel.lgyxscanner.entity.Bill;
import cn.ixrivel.lgyxscanner.entity.Condition;
import cn.ixrivel.lgyxscanner.entity.ScanPhoneResult;
import cn.ixrivel.lgyxscanner.view.BillDialog;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

public class ScanSingleActivity extends BaseScanActivity {
	// 日志记录 
	public static Logger log = Logger.getLogger(ScanAllActivity.class.getSimpleName());
	
	/**
	 * doScan reads these two flags to choose the next step; setting both true sends it straight to
	 * the bill dialog.
	 */
	private boolean haveOrderNo = false;
	private boolean havePhone = false;
	/**
	 * Recognized values that prefill the dialog; mPhone stays "" when the phone step times out or
	 * is skipped.
	 */
	private String mOrderNo = "";
	private String mPhone = "";
	/**
	 * Counter and sequence are copied from the Condition in startScanner and only passed to
	 * BillDialog as initial values.
	 */
	private String mCounter = "";
	private String mSequence = "";
	private Condition mCondition = null;
	/**
	 * Null until the first doScan; onScanQRCodeSuccess uses it to decide how to read each result.
	 */
	private ScanType mScanType;
	
	private BillDialog mBillDialog = null;
	
	/**
	 * Counted in runnable ticks of one second, so the phone step gives up after about 60 seconds.
	 */
	private int timeout = 60;
	private int second = 0;
	private final Handler mHandler = new Handler();//使用Handler发送消息
	private Bitmap mPhoneBitmap = null;
	/**
	 * Torch state kept here so startScan can apply it again for each new scan step.
	 */
	private boolean mIsLightOff = true;
	/**
	 * Stops showBillEditDialog from building a second dialog while one is open.
	 */
	private boolean isDialogShow = false;
	private boolean isScanIn = true;
	
	// 手机号识别结果及其出现次数
	private Map<String, Integer> goodResult = new HashMap<String, Integer>();
	
	// 每秒计时，手机号扫描超时后跳过手机号扫描
	private Runnable mMyRunnable = new Runnable() {
		@Override
		public void run() {
			// Each run counts one tick; at the timeout the phone counts as found with an empty
			// number, so doScan opens the dialog.
			second++;	
			if(second >= timeout){
				havePhone = true;
				mPhone = "";
				second = 0;
				doScan();
				// doScan has already removed pending runs through stopScan, but the postDelayed
				// below queues one more; this message removes it once delivered.
				Message msg = new Message();
				msg.what = 1;
				handlerStop.sendMessage(msg);
			};
			mHandler.postDelayed(mMyRunnable, 1000);//1秒后再次执行
		}
	};
	
	/**
	 * Message 1 resets the tick count and removes the pending timer run; other values only reach
	 * the base handler.
	 */
	final Handler handlerStop = new Handler(){
		public void handleMessage(Message msg){
			switch (msg.what) {
				case 1:
					second = 0;
					mHandler.removeCallbacks(mMyRunnable);//停止计时
					break;
			}
			super.handleMessage(msg);
		}
	};
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_scan_barcode_phone);
        
    	this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        
        // Both this button and the manual-entry text set both flags, skipping any remaining scan
        // and opening the dialog with what has been captured.
        Button btnCencel = findViewById(R.id.choose_cancel);
        btnCencel.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				havePhone = true;
				haveOrderNo = true;
				doScan();
			}
        });
        
        TextView tvReturn = findViewById(R.id.tvReturnBack);
        tvReturn.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				// During the phone step this skips only the phone; in any other step it ends the
				// activity's flow with a "no" result.
				if(mScanType == ScanType.Phone){
					havePhone = true;
					doScan();
				}else{
					doResult("no","cancel");
				}
			}
        });
        
        ImageView ivLamp = findViewById(R.id.ivLamp);
        ivLamp.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				// Toggles the torch and its icon, keeping the choice in mIsLightOff.
				ImageView iv = (ImageView)v;
				if(mIsLightOff){
					mIsLightOff = false;
					iv.setImageResource(R.drawable.capture_light_on);
					mScanView.openFlashlight();
				}else{
					mIsLightOff = true;
					iv.setImageResource(R.drawable.capture_light_off);
					mScanView.closeFlashlight();
				}
			}
        });
        
        TextView tvShoudong = findViewById(R.id.tvShoudong);
        tvShoudong.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				havePhone = true;
				haveOrderNo = true;
				doScan();
			}
        });
        
        mScanView = findViewById(R.id.zxingview);
        
        // Registers this activity to receive recognition results in onScanQRCodeSuccess.
        mScanView.setDelegate(this);
	}
	
	@Override
	protected void startScanner(){
		String json = getIntent().getStringExtra("json");
		// A missing or empty extra, JSON that fails to parse, and JSON that parses to null all end
		// with the same "no" result and no scan.
		if (json == null || json.length() <= 0) {
			doResult("no", "数据参数出错");
			return;
		}
		
		Gson gson = new Gson();
		try {
			mCondition = gson.fromJson(json, Condition.class);
			if(mCondition == null){
				doResult("no", "数据参数出错");
				return;
			}
		} catch (Exception e) {
			e.printStackTrace();
			doResult("no", "数据参数出错");
			return;
		}
		mCounter = mCondition.getCounterValue();
		mSequence = mCondition.getSequenceValue();
		
		doScan();
	}
	
	/**
	 * Steps through the states: order number first, then the phone (only if phone scanning is
	 * needed), then the manual entry dialog. Entering the phone step also starts the timeout timer,
	 * which stopScan stops.
	 */
	private void doScan(){
		boolean isNeedScan = false;
		// Read before mScanType changes: each phone reading calls doScan again while already in
		// the Phone step, and this keeps a second timer from being posted.
		boolean isPhoneStep = mScanType == ScanType.Phone;
		if(!haveOrderNo){
			mScanType = ScanType.BarCode;
			isNeedScan = true;
			mScanView.setScanTipTextBelow(true);
		}else if(!havePhone && getNeedPhoneScan()){
			mScanType = ScanType.Phone;
			isNeedScan = true;
			mScanView.setScanTipTextBelow(false);
			// 使用Handler的post方法，将该Runnable放入到消息队列中；只在进入手机号扫描时开始计时
			if(!isPhoneStep)
				mHandler.post(mMyRunnable);
		}
		
		if(isNeedScan)
			startScan(mScanType);
		else {
			// Reached when both values are present or phone scanning is turned off.
			showBillEditDialog(mOrderNo, mPhone);
		}
	}
	
	/**
	 * 开始扫描
	 */
	private void startScan(ScanType type){
		mScanView.startCamera();
		mScanView.showScanRect();
		mScanView.startSpot();
		mScanView.changeScanType(type);
		
		// Applies the torch choice again for the new scan step.
		if(!mIsLightOff)
			mScanView.openFlashlight();
	}
	
	private void stopScan(){
		mScanView.stopCamera();
		mScanView.hiddenScanRect();
		mScanView.stopCamera();
		// Resets the tick count so a later phone step gets the full timeout again.
		second = 0;
		mHandler.removeCallbacks(mMyRunnable);//停止计时
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		requestCodeQRCodePermissions();
	}

	@Override
	protected void onStop() {
		mScanView.stopCamera();
		super.onStop();
	}
	
	@Override
	public void onBackPressed() {
		// Reports the cancel before the activity handles back.
		doResult("no", "取消了扫描");
		super.onBackPressed();
	}
	
	@Override
    protected void onDestroy() {
		mHandler.removeCallbacks(mMyRunnable);//停止计时
		mScanView.onDestroy();
        super.onDestroy();
    }

	@Override
	public void onScanQRCodeSuccess(String result) {
		if(mScanType == ScanType.BarCode){
			// A barcode is accepted on the first non-empty reading; phone numbers must instead
			// pass the vote.
			if(result!=null && result.length()>0){
				playSuccess();
				haveOrderNo = true;
				mOrderNo = result;
				// A new order number discards the votes, number and image from the previous phone,
				// so they do not carry over to this bill.
				goodResult.clear();
				mPhone = "";
				mPhoneBitmap = null;
			}
		}else if(mScanType == ScanType.Phone){
			try {
				Gson gson = new Gson();
				// The phone result is JSON carrying the number and a base64 image of it.
				ScanPhoneResult sp = gson.fromJson(result, ScanPhoneResult.class);
				if(sp != null){
					String phone = sp.getPhone();
					// Trimmed before voting, so a 12-character reading votes as its first 11
					// characters.
					if(phone.length()>11)
						phone = phone.substring(0,11);
					String good = getGoodResult(phone);
					// An empty string means no number has won the vote yet; the phone step simply
					// restarts below.
					if(good!=null && good.length()>0){
						playSuccess();
						havePhone = true;
						mPhone = good;
						mPhoneBitmap = ScanUtil.base64ToBitmap(sp.getBase64());
						
						// Stops the timer once a number is accepted.
						second = 0;
						mHandler.removeCallbacks(mMyRunnable);//停止计时
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		// Called after every reading, accepted or not, so the same step restarts or the flow moves
		// on.
		doScan();
	}
	
	/**
	 * 查看最好的结果
	 */
	public String getGoodResult(String result){
		// Returns null only for null or empty input; otherwise each call adds one vote for the
		// reading.
		if(result==null || result.length()==0)
			return null;
		
		if(goodResult.containsKey(result)){
			Integer v = goodResult.get(result);
			v++;
			goodResult.remove(result);
			goodResult.put(result, v);
		}else{
			goodResult.put(result, 1);
		}
		
		String maxKey = "";
		int maxValue = 0;
		int total = 0;
		// Sums all votes and finds the most-voted reading; on a tie the first one met in HashMap
		// order wins.
		for(String key:goodResult.keySet()){
			int v = goodResult.get(key);
			total += v;
			if (maxValue < v ) {
				maxValue = v;
				maxKey = key;
            }
		}
		log.info("maxValue="+maxValue+";maxKey="+maxKey);
		
		// Accepts when one reading has 3 votes or 10 readings have arrived, e.g. A,B,A,A returns
		// A, while ten different readings return one with a single vote.
		if( maxValue < 3 && total < 10){
			return "";
		}else
			return maxKey;
	}

	/**
	 * 显示订单录入框
	 */
	public void showBillEditDialog(String orderno, String phone) {
		// Ignores the call while a dialog is already open.
		if (isDialogShow)
			return;

		OnClickListener BillCompleteListener = new OnClickListener() {
			@Override
			public void onClick(View view) {
				String no = mBillDialog.getTextOrderNo();
				String phone = null;
				String counter = "";
				String sequence = "";
				String msg = null;
				
				// Fields are checked in order; the first failure shows an alert, focuses that
				// field and returns with the dialog still open.
				if (no == null || no.length() == 0) {
					showAlertDialog("快递单号不允许为空", "警告");
					mBillDialog.mTxtOrderNo.setFocusable(true);
					mBillDialog.mTxtOrderNo.requestFocus();

					return;
				}
				
				phone = mBillDialog.getTextPhone();
				// 手机号码必填,需校验
				if (mCondition.isSendMessage()) {
					if (phone == null || phone.length() == 0) {
						showAlertDialog("手机号码不允许为空", "警告");
						mBillDialog.mTextPhone.setFocusable(true);
						mBillDialog.mTextPhone.requestFocus();

						return;
					} else {
						if (!ScanUtil.isMobileNO(phone)) {
							showAlertDialog("手机号码不合规则", "警告");
							mBillDialog.mTextPhone.setFocusable(true);
							mBillDialog.mTextPhone.requestFocus();

							return;
						}
					}
				}

				// Counter and sequence are read only when displayed and stay "" otherwise; their
				// empty and 6-character checks apply only when required.
				if (mCondition.isDisplayCounter()) {
					counter = mBillDialog.getTextCounter();
					if (mCondition.isNeedCounter()) {
						if (counter == null || counter.length() <= 0) {
							showAlertDialog("货柜号要求不为空", "警告");
							mBillDialog.mTextCounter.setFocusable(true);
							mBillDialog.mTextCounter.requestFocus();

							return;
						}
						if (counter.length() > 6) {
							showAlertDialog("货柜号要求不多于6位", "警告");
							mBillDialog.mTextCounter.setFocusable(true);
							mBillDialog.mTextCounter.requestFocus();

							return;
						}
					}
				}

				if (mCondition.isDisplaySequence()) {
					sequence = mBillDialog.getTextSequence();
					if (mCondition.isNeedSequence()) {
						if (sequence == null || sequence.length() <= 0) {
							showAlertDialog("序号要求不为空", "警告");
							mBillDialog.mTextSequence.setFocusable(true);
							mBillDialog.mTextSequence.requestFocus();

							return;
						}
						if (sequence.length() > 6) {
							showAlertDialog("序号要求不多于6位", "警告");
							mBillDialog.mTextSequence.setFocusable(true);
							mBillDialog.mTextSequence.requestFocus();
							return;
						}
					}
				}
				String name = "";
				if(mCondition.isDisplayName()){
					name = mBillDialog.getTextName();
					if(mCondition.isNeedName() && (name==null || name.length()<=0)){
						showAlertDialog("收件人要求不为空", "警告");
						mBillDialog.mTextName.setFocusable(true);
						mBillDialog.mTextName.requestFocus();
						return;
					}
					// The 20-character limit applies whenever the name is displayed, even when it
					// is optional.
					if(name.length()>20){
						showAlertDialog("收件人需要在20个字内", "警告");
						mBillDialog.mTextName.setFocusable(true);
						mBillDialog.mTextName.requestFocus();
						return;
					}
				}
				
				Bill bill = new Bill(no, phone, sequence, counter, name);
				List<Bill> billList = new ArrayList<Bill>();
				billList.add(0, bill);
				// The dialog closes before serializing, so a failure in toJson only prints the
				// stack trace and doResult is not called.
				mBillDialog.dismiss();
				isDialogShow = false;

				Gson gson = new Gson();
				try {
					msg = gson.toJson(billList);
					billList.clear();
					
					doResult("yes",msg);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		};

		// 放弃录入
		OnClickListener BillCancelListener = new OnClickListener() {
			@Override
			public void onClick(View v) {
				showBillCancelConfirmDialog();
			}
		};
		
		// 检测勾选状态
		CompoundButton.OnCheckedChangeListener CheckListener = new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				// A checked box means the phone is not scanned next time.
				setNeedPhoneScan(!isChecked);
			}
		};

		try {
			// Camera and timer are stopped and both flags set while the dialog is open, so no
			// reading can reach doScan meanwhile.
			stopScan();
			haveOrderNo = true;
			havePhone = true;
			isDialogShow = true;
			
			mBillDialog = new BillDialog(this, mOrderNo, 
					mPhone, mSequence, mCounter,
					!getNeedPhoneScan(), mCondition, true, 
					mPhoneBitmap,
					BillCompleteListener, BillCancelListener,
					CheckListener);
			mBillDialog.show();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * 放弃确认
	 */
	@Override
	public void showBillCancelConfirmDialog(){	
		showConfirmlAlertDialog("快件信息尚未录入，确定放弃本次录入？","警告",
				// 确定
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						mBillDialog.dismiss();
						// 关闭dialog
						dialog.dismiss();
						isDialogShow = false;
						mBillDialog.dismiss();
						
						// Clearing both flags restarts the flow at the barcode; old phone votes
						// are cleared only when the next barcode is read.
						haveOrderNo = false;
						havePhone = false;
						doScan();
					}
				},
				// 取消
				new DialogInterface.OnClickListener() { 
					public void onClick(DialogInterface dialog, int id) {
						dialog.dismiss();
					}
				});
	}
	
	/**
     * 提示对话框
     */
    private void showAlertDialog(String msg, String title){
    	// An empty title falls back to a default.
    	if(title==null || title.length() == 0)
    		title = "提醒";
		new AlertDialog.Builder(this)
				.setTitle(title)
				.setMessage(msg)
				.setPositiveButton("确定",
						new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				}).create().show();
    }
    
    /**
     * 确认提示对话框
     */
    public void showConfirmlAlertDialog(String msg,String title, 
    		DialogInterface.OnClickListener confirmListener, DialogInterface.OnClickListener cancelListener){	
    	if(title==null || title.length() == 0)
    		title = "警告";
		new AlertDialog.Builder(this)
				.setTitle(title)
				.setMessage(msg)
				.setNeutralButton("确定", confirmListener)
				.setPositiveButton("取消", cancelListener)
				.create()
				.show();
    }
}

/*
 * Collects a batch of parcel bills by driving the camera through up to two scans per parcel, a
 * barcode for the order number and then optionally a phone number, before opening a BillDialog
 * where the user checks or edits the values. doScan picks the next step from the haveOrderNo and
 * havePhone flags. onScanQRCodeSuccess and the dialog callbacks update those flags and call doScan
 * again, and resetBillValue clears them once a parcel is saved or dropped. A one-second runnable
 * bounds the phone step, and the finished list is serialized with Gson and passed to doResult with
 * "yes".
 */
package cn.ixrivel.lgyxscanner;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import cn.ixrivel.lgyxscanner.entity.Bill;
import cn.ixrivel.lgyxscanner.entity.Condition;
import cn.ixrivel.lgyxscanner.entity.ScanPhoneResult;
import cn.ixrivel.lgyxscanner.view.BillDialog;
import cn.ixrivel.lgyxscanner.view.BillRecycleViewAdapter;

import com.google.gson.Gson;
import com.makeramen.roundedimageview.RoundedImageView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

public class ScanAllActivity extends BaseScanActivity {

	/**
	 * Used only by getGoodResult to log the current leading phone reading.
	 */
	public static Logger log = Logger.getLogger("PHONETEST");

	/**
	 * Per-parcel progress: while haveOrderNo is false doScan scans a barcode; while havePhone is
	 * false and getNeedPhoneScan() holds it scans a phone; otherwise it opens the edit dialog.
	 */
	private boolean haveOrderNo = false;
	private boolean havePhone = false;
	/**
	 * mCounter and mSequence survive resetBillValue, so each new bill's dialog is prefilled from
	 * the previous one, with the sequence incremented by calNewSequence.
	 */
	private String mOrderNo = "", mPhone = "", mCounter = "", mSequence = "";
	private Condition mCondition = null;
	/**
	 * Newest bill first, because saved bills are inserted at index 0; the adapter holds this same
	 * list, so it only needs refreshData after a change.
	 */
	private List<Bill> mBillList = new ArrayList<Bill>();
	private BillRecycleViewAdapter mAdapter;
	private BillDialog mBillDialog = null;
	/**
	 * Counted in runnable ticks of 1000 ms, so 60 gives the phone step about one minute.
	 */
	private int timeout = 60;
	private int second = 0;
	private final Handler mHandler = new Handler();
	private Bitmap mPhoneBitmap = null;
	/**
	 * Remembered so startScan can switch the torch back on after the camera restarts.
	 */
	private boolean mIsLightOff = true;
	/**
	 * Blocks a second BillDialog, since doScan can be reached from scan results, buttons and the
	 * timer while one is open.
	 */
	private boolean isDialogShow = false;
	private boolean isScanIn = true;

	/**
	 * Votes per phone reading for the current parcel only; cleared whenever a new order number is
	 * accepted or the parcel is reset.
	 */
	private Map<String, Integer> goodResult = new HashMap<String, Integer>();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_scan_all);
		// 保持屏幕常亮
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		Button btnComplete = findViewById(R.id.btnComplete);
		btnComplete.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Gson gson = new Gson();
				try {
					// Serialized before the list is cleared, so the JSON holds every scanned bill.
					String json = gson.toJson(mBillList);
					mBillList.clear();
					doResult("yes", json);
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
		});
		TextView tvReturnBack = findViewById(R.id.tvReturnBack);
		tvReturnBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				// During the phone step this button gives up on phone scanning and lets doScan
				// open the dialog for manual entry.
				if (mScanType == ScanType.Phone) {
					// 人工
					havePhone = true;
					doScan();
					return;
				}

				// Outside the phone step it leaves the activity, asking first only if unsaved
				// bills would be lost.
				if (mBillList.size() > 0) {
					showConfirmlAlertDialog(
							"扫描录件尚未完成，退出后，数据将全部清空，确认退出？", "警告",
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									doResult("no", "cancel");
									dialog.dismiss();
								}
							}, new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									dialog.dismiss();
								}
							});
				} else {
					doResult("no", "cancel");
				}
			}
		});

		ImageView ivLamp = findViewById(R.id.ivLamp);
		ivLamp.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ImageView ivLamp = (ImageView) v;
				if (mIsLightOff) {
					mIsLightOff = false;
					ivLamp.setImageResource(R.drawable.capture_light_on);
					mScanView.openFlashlight();
				} else {
					mIsLightOff = true;
					ivLamp.setImageResource(R.drawable.capture_light_off);
					mScanView.closeFlashlight();
				}
			}
		});

		TextView tvShoudong = findViewById(R.id.tvShoudong);
		tvShoudong.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Marks both steps done so doScan goes straight to the dialog with whatever order
				// number and phone are held.
				havePhone = true;
				haveOrderNo = true;
				doScan();
			}
		});

		mAdapter = new BillRecycleViewAdapter(mBillList, mCondition,
				ScanAllActivity.this);
		RecyclerView recyclerView = findViewById(R.id.recyclerView);
		recyclerView.setLayoutManager(new LinearLayoutManager(this));
		recyclerView.setAdapter(mAdapter);
		mScanView = findViewById(R.id.zxingview);
		// Registers this activity as the scan view's delegate.
		mScanView.setDelegate(this);
	}

	public void refreshBillListCount() {
		TextView view = findViewById(R.id.tvCount);
		if (view != null) {
			view.setText("已扫描数量:" + mBillList.size());
		}
	}

	@Override
	protected void startScanner() {
		// The scan rules arrive as Condition JSON in the "json" extra; an empty extra, a parse
		// error or a null result all end with doResult("no", ...).
		String json = getIntent().getStringExtra("json");
		if (json != null && json.length() > 0) {
			Gson gson = new Gson();
			try {
				mCondition = gson.fromJson(json, Condition.class);
				if (mCondition == null) {
					doResult("no", "数据参数出错");
					return;
				}
			} catch (Exception e) {
				e.printStackTrace();
				doResult("no", "数据参数出错");
				return;
			}

			// 显示快递图标
			int imageId = ScanUtil.getExpressImageById(mCondition
					.getExpressId());
			// Zero means no logo is known for this express id, so the default image stays.
			if (imageId != 0) {
				RoundedImageView ivExpLogo = findViewById(R.id.ivExpLogo);
				ivExpLogo.setImageResource(imageId);
			}
			mCounter = mCondition.getCounterValue();
			mSequence = mCondition.getSequenceValue();
			// Starts from a clean parcel state before the first scan.
			resetBillValue();
			doScan();
		} else {
			doResult("no", "数据参数出错");
		}
	}

	/**
	 * Current step; null until the first doScan.
	 */
	private ScanType mScanType;


	private void doScan(){
		boolean startScan = false;
		// Captured before mScanType changes so the timer is posted only on entering the phone
		// step; a retry after a rejected phone read stays in the step and must not post a second
		// runnable, which would make the countdown run faster.
		boolean isPhoneStep = mScanType == ScanType.Phone;
		if (!haveOrderNo) {
			//只有条码扫码
			mScanType = ScanType.BarCode;
			startScan = true;
			mScanView.setScanTipTextBelow(true);
		} else if (!havePhone && getNeedPhoneScan()) {
			//只有手机号码扫码
			mScanType = ScanType.Phone;
			startScan = true;
			mScanView.setScanTipTextBelow(false);
			//开始计数，只在进入手机号扫描时开始
			if (!isPhoneStep) {
				mHandler.post(mMyRunnable);
			}
		}
		if (startScan) {
			startScan(mScanType);
		} else {
			showBillEditDialog(mOrderNo, mPhone);
		}
	}

	private void startScan(ScanType scanType){
		mScanView.startCamera();
		mScanView.showScanRect();
		mScanView.startSpot();// 开始识别
		mScanView.changeScanType(scanType);
		// Restarting the camera switches the torch off, so it is reopened when the user left it
		// on.
		if (!mIsLightOff) {
			mScanView.openFlashlight();
		}
	}

	private void stopScan(){
		mScanView.stopCamera();
		mScanView.hiddenScanRect();
		mScanView.stopCamera();
		// Resets the countdown so the timer cannot fire while the dialog is open.
		second = 0;
		mHandler.removeCallbacks(mMyRunnable);
	}

	public void showBillEditDialog(String orderNo, String phone) {

		if (isDialogShow) {
			return;
		}

		// Each check below shows a warning, focuses the faulty field and returns, leaving the
		// dialog open until every check passes.
		View.OnClickListener confirmListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String orderNo = mBillDialog.getTextOrderNo();
				if (orderNo == null || orderNo.length() == 0) {
					showAlertDialog("快递单号不允许为空", "警告");
					mBillDialog.mTxtOrderNo.setFocusable(true);
					mBillDialog.mTxtOrderNo.requestFocus();
					return;
				}

				// Case-insensitive, matching the duplicate check applied to scanned barcodes.
				for (Bill bill : mBillList) {
					if (bill.getOrderNo().equalsIgnoreCase(orderNo)) {
						showAlertDialog("快递单号已经录入", "警告");
						mBillDialog.mTxtOrderNo.setFocusable(true);
						mBillDialog.mTxtOrderNo.requestFocus();
						return;
					}
				}

				String phone = mBillDialog.getTextPhone();
				// A phone number is required and validated only when the condition says a message
				// will be sent.
				if (mCondition.isSendMessage()) {
					if (phone == null || phone.length() == 0) {
						showAlertDialog("手机号码不允许为空", "警告");
						mBillDialog.mTextPhone.setFocusable(true);
						mBillDialog.mTextPhone.requestFocus();
						return;
					}

					// 验证手机号码规范
					if (!ScanUtil.isMobileNO(phone)) {
						showAlertDialog("手机号码不合规则", "警告");
						mBillDialog.mTextPhone.setFocusable(true);
						mBillDialog.mTextPhone.requestFocus();
						return;
					}
				}

				String counter = "";
				// The counter is read only when displayed, and its 1 to 6 character limit applies
				// only when it is also required.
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

				String sequence = "";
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
				if (mCondition.isDisplayName()) {
					name = mBillDialog.getTextName();
					if (mCondition.isNeedName()) {
						if (name == null || name.length() <= 0) {
							showAlertDialog("收件人要求不为空", "警告");
							mBillDialog.mTextName.setFocusable(true);
							mBillDialog.mTextName.requestFocus();
							return;
						}
					}
					// The 20-character limit applies whenever the name field is displayed,
					// required or not.
					if (name.length() > 20) {
						showAlertDialog("收件人需要在20个字内", "警告");
						mBillDialog.mTextName.setFocusable(true);
						mBillDialog.mTextName.requestFocus();
						return;
					}
				}

				Bill bill = new Bill(orderNo, phone, sequence, counter, name);
				mBillList.add(0, bill);
				mAdapter.refreshData();
				refreshBillListCount();

				// Prefills the next bill, for example sequence "0012" becomes "0013" while the
				// counter is kept as typed.
				mSequence = calNewSequence(sequence);
				mCounter = counter;

				resetBillValue();
				mBillDialog.dismiss();
				isDialogShow = false;
				// Resumes with a barcode scan for the next parcel, since resetBillValue cleared
				// both flags.
				doScan();
			}
		};

		View.OnClickListener cancelListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showBillCancelConfirmDialog();
			}
		};

		CompoundButton.OnCheckedChangeListener changeListener = new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				// A checked box means phone scanning is skipped for later parcels.
				setNeedPhoneScan(!isChecked);
			}
		};

		try {
			// Both flags are set to true so that any doScan call made while the dialog is open
			// routes back here, where isDialogShow stops it.
			stopScan();
			haveOrderNo = true;
			havePhone = true;
			isDialogShow = true;
			mBillDialog = new BillDialog(ScanAllActivity.this, mOrderNo,
					mPhone, mSequence, mCounter, !getNeedPhoneScan(), mCondition,
					false, mPhoneBitmap, confirmListener, cancelListener,
					changeListener);

			mBillDialog.show();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	@Override
	public void showBillCancelConfirmDialog() {

		DialogInterface.OnClickListener confirmListener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Drops only the current parcel's values; bills already saved stay in the list.
				resetBillValue();
				mBillDialog.dismiss();
				doScan();
				dialog.dismiss();
				isDialogShow = false;
				mBillDialog.dismiss();
			}
		};
		DialogInterface.OnClickListener cancelListener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		};
		showConfirmlAlertDialog("快件信息尚未录入，确定放弃本次录入？", "警告",
				confirmListener, cancelListener);
	}

	/**
	 * Returns the sequence plus one as text, so "12" becomes "13", keeping the old width with
	 * leading zeros, so "0012" becomes "0013". Null, empty or non-numeric input is returned
	 * unchanged.
	 */
	private String calNewSequence(String oldValue) {
		if (oldValue == null || oldValue.length() == 0) {
			return oldValue;
		}
		Integer intVal = 0;
		try {
			intVal = Integer.parseInt(oldValue);
			intVal += 1;
		} catch (Exception ex) {
			return oldValue;
		}
		String strVal = intVal.toString();
		// A carry can widen the number: "999" gives 1000 and count -1, so "1000" is returned with
		// no padding.
		int count = oldValue.length() - strVal.length();
		if (count <= 0) {
			return intVal.toString();
		}

		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < count; i++) {
			sb.append("0");
		}
		sb.append(intVal.toString());
		return sb.toString();
	}

	private void resetBillValue() {
		// Clears only per-parcel data; mCounter, mSequence and the bill list are kept.
		goodResult.clear();
		mPhoneBitmap = null;
		havePhone = false;
		haveOrderNo = false;
		mOrderNo = "";
		mPhone = "";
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
		if (mBillList.size() <= 0) {
			super.onBackPressed();
			return;
		}

		DialogInterface.OnClickListener confirmListener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				// Calls the superclass directly so this override's confirmation is not shown
				// again.
				ScanAllActivity.super.onBackPressed();
			}
		};
		DialogInterface.OnClickListener cancelListener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		};
		showConfirmlAlertDialog("扫描录件尚未完成，退出后，数据将全部清空，确认退出？",
				"警告", confirmListener, cancelListener);

	}

	@Override
	protected void onDestroy() {
		// Stops the countdown so it cannot call doScan after the view is destroyed.
		mHandler.removeCallbacks(mMyRunnable);
		mScanView.onDestroy();
		super.onDestroy();
	}

	// 间隔秒数
	private Runnable mMyRunnable = new Runnable() {
		@Override
		public void run() {
			second++;
			if (second >= timeout) {
				havePhone = true;
				mPhone = "";
				second = 0;
				doScan();
				Message msg = new Message();
				msg.what = 1;
				// Needed because the postDelayed below still re-posts after doScan's stopScan
				// removed the callbacks; this message, handled after run returns, removes that
				// re-post.
				handlerStop.sendMessage(msg);
			}
			mHandler.postDelayed(mMyRunnable, 1000);
		}
	};

	// 停止计时
	final Handler handlerStop = new Handler() {
		@Override
		public void handleMessage(android.os.Message msg) {
			if (msg.what == 1) {
				second = 0;
				mHandler.removeCallbacks(mMyRunnable);
			}
			super.handleMessage(msg);
		}
	};

	// 处理扫描结果
	@Override
	public void onScanQRCodeSuccess(String result) {
		// A repeated order number plays the fail sound and leaves haveOrderNo unchanged, so the
		// final doScan keeps scanning barcodes.
		if (mScanType == ScanType.BarCode) {
			if (result != null && result.length() > 0) {
				boolean isRepeat = false;
				for (Bill bill : mBillList) {
					if (bill.getOrderNo().equalsIgnoreCase(result)) {
						isRepeat = true;
						break;
					}
				}
				TextView textView = findViewById(R.id.tvCaptureTip);
				if (isRepeat) {
					playFail();
					textView.setText("快递单号重复");
				} else {
					playSuccess();
					textView.setText("");
					haveOrderNo = true;
					mOrderNo = result;
					goodResult.clear();
					mPhoneBitmap = null;
				}
			}
		} else if (mScanType == ScanType.Phone) {
			try {
				Gson gson = new Gson();
				// The phone scan result is JSON holding the number and an image; parse errors are
				// swallowed and scanning continues.
				ScanPhoneResult scanPhone = gson.fromJson(result,
						ScanPhoneResult.class);
				if (scanPhone != null) {
					String tempPhone = scanPhone.getPhone();
					// 转换成正确的数据
					if (tempPhone.length() > 11) {
						tempPhone = tempPhone.substring(0, 11);
					}
					String phone = getGoodResult(tempPhone);
					// An empty return means not enough votes yet, so the phone step continues with
					// another read.
					if (phone != null && phone.length() > 0) {
						playSuccess();
						havePhone = true;
						mPhone = phone;
						mPhoneBitmap = ScanUtil.base64ToBitmap(scanPhone
								.getBase64());
						second = 0;
						mHandler.removeCallbacks(mMyRunnable);
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		// Called after every result, either restarting the scan for the current step or opening
		// the dialog.
		doScan();
	}

	// 获取手机号码是否足够好点
	public String getGoodResult(String phone) {
		// Null or empty readings are not counted and return null.
		if (phone == null || phone.length() == 0) {
			return null;
		}
		if (goodResult.containsKey(phone)) {
			Integer count = goodResult.get(phone);
			count = count + 1;
			goodResult.remove(phone);
			goodResult.put(phone, count);
		} else {
			goodResult.put(phone, 1);
		}
		int maxValue = 0, allCount = 0;
		String maxKey = "";
		// Picks the reading with the highest count; ties keep whichever key the HashMap yields
		// first.
		for (String key : goodResult.keySet()) {
			int count = goodResult.get(key);
			allCount += count;
			if (maxValue < count) {
				maxKey = key;
				maxValue = count;
			}
		}
		log.info("maxValue=" + maxValue + ";maxKey=" + maxKey);
		// Accepts the leader once it has 3 votes or 10 readings have been taken in total. Example:
		// A, B, A gives A two votes out of three, so "" is returned; a fourth A returns A.
		if (maxValue < 3 && allCount < 10) {
			return "";
		}
		return maxKey;
	}

	private void showAlertDialog(String message, String title) {
		new AlertDialog.Builder(this)
				.setTitle(
						(title != null && title.length() != 0 ? title : "提醒"))
				.setMessage(message)
				.setPositiveButton("确定",
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.dismiss();
							}
						}).create().show();
	}

	public void showConfirmlAlertDialog(String message, String title,
			DialogInterface.OnClickListener confirmListener, DialogInterface.OnClickListener cancelListener) {
		new AlertDialog.Builder(this)
				.setTitle(
						(title != null && title.length() != 0 ? title : "警告"))
				.setMessage(message)
				.setNeutralButton("确定", confirmListener)
				.setPositiveButton("取消", cancelListener).create()
				.show();
	}
}

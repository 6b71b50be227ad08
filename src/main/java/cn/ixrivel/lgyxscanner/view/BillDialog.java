/*
 * Shows one scanned bill for review and editing in a non-cancelable dialog, with fields for order
 * number, phone, name, sequence and counter. The Condition passed in decides which rows are
 * visible and where the name lookup URL comes from. A text watcher on the phone field reacts to
 * two lengths: 11 characters starts a name lookup, and 4 characters is matched as a suffix against
 * the Condition's comma-separated mobile list. A unique match fills the phone field directly;
 * several matches open a popup whose selection comes back through onItemClick. Callers read the
 * edited values through the getters and react through the confirm, cancel and check-change
 * listeners they passed in.
 */
package cn.ixrivel.lgyxscanner.view;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import androidx.annotation.NonNull;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Display;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListPopupWindow;
import android.widget.TextView;

import cn.ixrivel.lgyxscanner.BaseScanActivity;
import cn.ixrivel.lgyxscanner.R;
import cn.ixrivel.lgyxscanner.ScanUtil;
import cn.ixrivel.lgyxscanner.entity.Condition;
import cn.ixrivel.lgyxscanner.net.CustomCallBack;
import cn.ixrivel.lgyxscanner.net.NameBean;
import cn.ixrivel.lgyxscanner.net.NetworkUtils;
import cn.ixrivel.lgyxscanner.wiget.ClearEditText;

import com.google.gson.Gson;
import com.makeramen.roundedimageview.RoundedImageView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;

import okhttp3.Call;

/**
 * The dialog registers itself as the popup's item listener, so onItemClick only receives taps on
 * the mobile suggestion popup.
 */
public class BillDialog extends Dialog implements AdapterView.OnItemClickListener
{
    public static Logger log = Logger.getLogger("BillDialog");
    private String mPhone;
    private String mOrderNo;
    private String mSequence;
    private String mCounter;
    private Condition mCondition;
    private BaseScanActivity mContext;
    private boolean mNoScanPhone;
    private Bitmap mPhoneImage;
    private ImageView mImageViewPhone;
    private View.OnClickListener mConfirmClickListener;
    private View.OnClickListener mCancelClickListener;
    private CheckBox mCheckNoScanPhone;
    private CompoundButton.OnCheckedChangeListener mScanPhoneChanged;
    private boolean isSingle = false;

    private Button mBtnSave;
    private Button mBtnCancel;
    private ListPopupWindow mMobileListPopupWindow;
    /**
     * Holds the matches from the last suffix search, so a popup position can be mapped back to a
     * number. It starts empty.
     */
    private String[] mMobileList = {};
    public ClearEditText mTxtOrderNo;
    public ClearEditText mTextPhone;
    public ClearEditText mTextSequence;
    public ClearEditText mTextCounter;
    public ClearEditText mTextName;
    private TextView mTxtExpressName;

    class EditMobileChangedListener implements TextWatcher
    {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after)
        {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count)
        {
            // At 11 characters the text is treated as a full number. MyNameRunnable repeats its
            // own mobile-format and URL checks, and any exception is swallowed so typing is never
            // interrupted.
            if ( s.length() == 11)
            {
                if ( mCondition.isDisplayName() )
                {
                    try
                    {
                        new MyNameRunnable(s.toString()).run();
                    }
                    catch (Exception e)
                    {
                    }
                }
            }
            else if ( s.length() == 4 )
            {
                // Without a configured mobile list there is nothing to match against, so the
                // 4-character case does nothing.
                if ( mCondition == null || mCondition.getMobiles() == null || mCondition.getMobiles().length() == 0 )
                {
                    return;
                }

                String[] mobiles = mCondition.getMobiles().split(",");
                List<String> mobileList = new ArrayList<>();
                for (String mobile : mobiles)
                {
                    if ( ScanUtil.isMobileNO(mobile) )
                    {
                        // For an 11-digit number, characters 7 to 10 are its last four digits. For
                        // example, "13800001234" yields "1234", which then has to equal the typed
                        // text exactly.
                        String suffix = mobile.substring(7, 11);
                        if ( suffix.compareTo(s.toString()) == 0 )
                        {
                            mobileList.add(mobile);
                        }
                    }
                }

                if ( mobileList.size() == 0 ) return;

                // This array is replaced only when at least one number matched. A search with no
                // match keeps the previous array.
                mMobileList = new String[mobileList.size()];
                mobileList.toArray(mMobileList);

                // Setting the single match makes the text 11 characters long. That re-enters
                // onTextChanged and takes the name-lookup branch.
                if ( mobileList.size() == 1 )
                {
                    mTextPhone.setText(mobileList.get(0));
                    return;
                }

                // The popup is sized at 120 pixels per entry; three matches give a height of 360.
                mMobileListPopupWindow.setHeight(120 * mobileList.size());
                mMobileListPopupWindow.setAdapter(
                        new ArrayAdapter(mContext, android.R.layout.simple_list_item_1, mMobileList));

                mMobileListPopupWindow.show();
            }
        }

        @Override
        public void afterTextChanged(Editable s)
        {
        }
    }

    /**
     * Every value is only stored here. The views do not exist until onCreate inflates the layout
     * and copies these values into them.
     */
    public BillDialog(@NonNull BaseScanActivity context, String orderNo, String phone, String sequence, String counter,
                      boolean noScanPhone, Condition condition, boolean isSingle, Bitmap phoneImage,
                      View.OnClickListener confirm, View.OnClickListener cancel, CompoundButton.OnCheckedChangeListener scanPhoneChanged) {
        super(context);
        // Touching outside the dialog never closes it, and the back key is routed through
        // onBackPressed instead.
        this.setCancelable(false);
        mCondition = condition;
        mContext = context;
        mOrderNo = orderNo;
        mPhone = phone;
        mSequence = sequence;
        mCounter = counter;
        mNoScanPhone = noScanPhone;
        mPhoneImage = phoneImage;
        mConfirmClickListener = confirm;
        mCancelClickListener = cancel;
        mScanPhoneChanged = scanPhoneChanged;
        this.isSingle = isSingle;
    }

    /**
     * Leaves mCondition and every listener unset. onCreate reads mCondition immediately.
     */
    public BillDialog(@NonNull BaseScanActivity context)
    {
        super(context);
        mContext = context;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.bill_dialog);

        // A resource id of 0 means no logo is known for this express id, and the layout's default
        // image is kept.
        int resId = ScanUtil.getExpressImageById(mCondition.getExpressId());
        if (resId != 0)
        {
            RoundedImageView expImage = findViewById(R.id.ivExpLogo);
            expImage.setImageResource(resId);
        }

        mTxtOrderNo = findViewById(R.id.etBillCode);
        mTxtOrderNo.setText(mOrderNo);

        mTextPhone = findViewById(R.id.etReceiverPhone);
        mTextPhone.setText(mPhone);

        mTxtExpressName = findViewById(R.id.tvExpress);
        mTxtExpressName.setText(mCondition.getExpressName());

        mTextCounter = findViewById(R.id.tvShelf);
        if ( mCondition.isDisplayCounter() )
        {
            mTextCounter.setText(mCounter);
        }
        else
        {
            // Both the separator view and the row itself are hidden, so no empty gap remains.
            findViewById(R.id.lineViewCounter).setVisibility(View.GONE);
            findViewById(R.id.lineCounter).setVisibility(View.GONE);
        }

        mTextSequence = findViewById(R.id.etSequence);
        if ( mCondition.isDisplaySequence() )
        {
            mTextSequence.setText(mSequence);
        }
        else
        {
            findViewById(R.id.lineViewSequence).setVisibility(View.GONE);
            findViewById(R.id.lineSequence).setVisibility(View.GONE);
        }

        mTextName = findViewById(R.id.etName);
        if ( !mCondition.isDisplayName() )
        {
            findViewById(R.id.lineViewName).setVisibility(View.GONE);
            findViewById(R.id.lineName).setVisibility(View.GONE);
        }

        mCheckNoScanPhone = findViewById(R.id.ckScanPhone);
        // The checkbox is set before its listener is attached further down, so restoring this
        // initial state does not fire mScanPhoneChanged.
        mCheckNoScanPhone.setChecked(mNoScanPhone);

        mImageViewPhone = findViewById(R.id.ivOCRResult);
        if ( mPhoneImage != null )
        {
            mImageViewPhone.setVisibility(View.VISIBLE);
            mImageViewPhone.setImageBitmap(mPhoneImage);
        }
        else
        {
            mImageViewPhone.setVisibility(View.GONE);
        }

        // Focus goes to the first missing value. With no order number, the order field gets focus.
        // With an order number but no phone, the phone field gets focus. With both, the name field
        // gets focus, but only when names are displayed.
        if ( mOrderNo != null && mOrderNo.length() != 0 )
        {
            if ( mPhone == null || mPhone.length() == 0 )
            {
                mTextPhone.setFocusable(true);
                mTextPhone.requestFocus();
            }
            else
            {
                if (mCondition.isDisplayName())
                {
                    try
                    {
                        // This lookup is called directly because the phone text watcher is
                        // attached only further down. The setText of mPhone above therefore did
                        // not trigger a lookup.
                        new MyNameRunnable(mPhone).run();
                    }
                    catch (Exception e)
                    {
                    }

                    mTextName.setFocusable(true);
                    mTextName.requestFocus();
                }
            }
        }
        else
        {
            mTxtOrderNo.setFocusable(true);
            mTxtOrderNo.requestFocus();
        }
        
        // Add for mobile prompt.
        mTextPhone.addTextChangedListener(new EditMobileChangedListener());
        // The popup is non-modal so the phone field keeps receiving keystrokes while suggestions
        // are shown. It is anchored to the phone field and shifted 150 pixels to the right.
        mMobileListPopupWindow = new ListPopupWindow(mContext);
        mMobileListPopupWindow.setAnchorView(mTextPhone);
        mMobileListPopupWindow.setWidth(400);
        mMobileListPopupWindow.setModal(false);
        mMobileListPopupWindow.setHorizontalOffset(150);
        mMobileListPopupWindow.setVerticalOffset(0);
        mMobileListPopupWindow.setOnItemClickListener(this);

        //获取对话框所在的窗体
        Window dialogWindow = getWindow();
        //获取屏幕尺寸
        Display d = mContext.getWindowManager().getDefaultDisplay();
        //获取对话框当前的参数值
        WindowManager.LayoutParams p = dialogWindow.getAttributes();
        // On a 1080-pixel-wide display the dialog becomes 972 pixels wide.
        p.width = (int)(d.getWidth() * 0.90);	// 宽度为屏幕的0.9
        dialogWindow.setAttributes(p);


        mBtnSave = findViewById(R.id.btnSave);
        mBtnCancel = findViewById(R.id.btnDelete);

        mBtnSave.setOnClickListener(mConfirmClickListener);
        if ( isSingle )
        {
            // A single-bill dialog labels the confirm button "send notification" instead of "OK".
            // The same confirm listener is attached in both cases.
            mBtnSave.setText("发送通知");
        }
        else
        {
            mBtnSave.setText("确定");
        }

        mBtnCancel.setOnClickListener(mCancelClickListener);
        mCheckNoScanPhone.setOnCheckedChangeListener(mScanPhoneChanged);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev)
    {
        // Only a finger-down event can close the keyboard. It is still passed on normally, so the
        // tapped view also receives it.
        if (ev.getAction() == MotionEvent.ACTION_DOWN)
        {
            View v = getCurrentFocus();
            if (isShouldHideInput(v, ev))
            {
                InputMethodManager imm = (InputMethodManager) mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
                if (imm != null)
                {
                    imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                }
            }
            return super.dispatchTouchEvent(ev);
        }
        // Every other event goes through the window first and falls back to the dialog's own
        // onTouchEvent, matching the default Dialog dispatch order.
        if (getWindow().superDispatchTouchEvent(ev))
        {
            return true;
        }
        return onTouchEvent(ev);
    }

    /**
     * Returns true when the focused view is an EditText and the touch lies outside its rectangle
     * in window coordinates. Because the comparisons are strict, the edges count as outside: for a
     * field at left 40 with width 200, a touch at x=240 hides the keyboard.
     */
    public  boolean isShouldHideInput(View v, MotionEvent event)
    {
        if ( v != null && (v instanceof EditText) )
        {
            int[] leftTop = {0,0};
            //获取输入框当前的location位置
            v.getLocationInWindow(leftTop);
            int left = leftTop[0];
            int top = leftTop[1];
            int bottom = top + v.getHeight();
            int right = left + v.getWidth();
            return !(event.getX() > left) || !(event.getX() < right)
                    || !(event.getY() > top) || !(event.getY() < bottom);
        }
        return false;
    }

    @Override
    public void onBackPressed()
    {
        // The activity decides whether the bill is discarded, so pressing back never dismisses the
        // dialog on its own.
        mContext.showBillCancelConfirmDialog();
    }

    /**
     * The getters read the views, so they are only valid after onCreate has run.
     */
    public String getTextOrderNo()
    {
        return mTxtOrderNo.getText().toString();
    }

    public String getTextPhone()
    {
        return mTextPhone.getText().toString();
    }

    public String getTextName()
    {
        return mTextName.getText().toString();
    }

    public String getTextSequence()
    {
        return mTextSequence.getText().toString();
    }

    public String getTextCounter()
    {
        return mTextCounter.getText().toString();
    }

    public void setTextOrderNo(String text)
    {
        mTxtOrderNo.setText(text);
        // An empty value makes the field focusable again so it can be typed into. Focus is not
        // requested here.
        if ( text == null || text.length() == 0 )
        {
            mTxtOrderNo.setFocusable(true);
        }
    }

    public void setTextPhone(String text)
    {
        mTextPhone.setText(text);
        if ( text == null || text.length() == 0 )
        {
            mTextPhone.setFocusable(true);
        }
    }

    public void setTextExpressName(String text)
    {
        mTxtExpressName.setText(text);
    }

    public void setTextCounter(String text)
    {
        mTextCounter.setText(text);
    }

    public void setTextSequence(String text)
    {
        mTextSequence.setText(text);
    }

    /**
     * Clears every field except the name field.
     */
    public void dumpTextField()
    {
        mTxtOrderNo.setText("");
        mTextPhone.setText("");
        mTxtExpressName.setText("");
        mTextCounter.setText("");
        mTextSequence.setText("");
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id)
    {
        // The position indexes mMobileList, which is the same array the popup adapter was built
        // from.
        String mobile = mMobileList[position];
        mTextPhone.setText(mobile);

        mMobileListPopupWindow.dismiss();
    }

    /**
     * run() does not start a thread. It only issues the request, and the result arrives in the
     * callback.
     */
    public class MyNameRunnable implements Runnable
    {
        private String mPhone;

        public MyNameRunnable(String phone)
        {
            mPhone = phone;
        }

        @Override
        public void run()
        {
            if ( mPhone == null || mPhone.length() == 0 )
            {
                return;
            }

            if ( ! ScanUtil.isMobileNO(mPhone) ) return;

            String nameUrl = mCondition.getNameUrl();
            if ( nameUrl == null || nameUrl.length() == 0 )
            {
                return;
            }

            // The phone is appended as the query parameter "phone". It has already passed the
            // mobile-format check.
            String url = nameUrl + "?phone=" + mPhone;
            NetworkUtils.getInstance().get(url, new CustomCallBack()
            {
                @Override
                public void onError(Call call, IOException e)
                {
                }

                @Override
                public void onSuccess(Call call, String response)
                {
                    log.info("result=" + response);
                    // A malformed response leaves theBean null and ends the callback quietly. A
                    // nonzero code or an empty result also leaves the name field unchanged.
                    NameBean theBean = null;
                    try
                    {
                         Gson gson = new Gson();
                         theBean = gson.fromJson(response, NameBean.class);
                    }
                    catch (Exception e)
                    {
                    }
                    if (theBean == null)
                    {
                        return;
                    }

                    if ( theBean.getCode() != 0 ) return;

                    if ( theBean.getResult() == null || theBean.getResult().length() == 0 )
                    {
                        return;
                    }

                    mTextName.setText(theBean.getResult());
                }
            });
        }
    }
}

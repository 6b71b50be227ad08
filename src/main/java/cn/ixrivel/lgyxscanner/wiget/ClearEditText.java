/*
 * EditText that shows a clear icon in its right-hand compound slot while it has text, and empties
 * itself when a touch is released over that icon. Every text change shows or removes the icon. The
 * touch handler recognises the icon by that slot being non-null.
 */
package cn.ixrivel.lgyxscanner.wiget;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.EditText;

import cn.ixrivel.lgyxscanner.R;

/**
 * 有内容时在末尾显示清除图标，点击图标清空内容。
 */
public class ClearEditText extends EditText {
    private Drawable mClearDrawable;

    public ClearEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        // setCompoundDrawables uses each drawable's bounds as given, so they are set here to the
        // intrinsic size or the icon would not appear.
        mClearDrawable = context.getDrawable(R.drawable.clear);
        mClearDrawable.setBounds(0, 0, mClearDrawable.getIntrinsicWidth(), mClearDrawable.getIntrinsicHeight());
        setClearIconVisible(length() > 0);
    }

    private void setClearIconVisible(boolean visible) {
        Drawable[] drawables = getCompoundDrawables();
        // Keeps the left, top and bottom drawables from the layout and changes only slot 2, the
        // right-hand one.
        setCompoundDrawables(drawables[0], drawables[1], visible ? mClearDrawable : null, drawables[3]);
    }

    @Override
    protected void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter) {
        super.onTextChanged(text, start, lengthBefore, lengthAfter);
        // 父类构造时就会调用，那时图标还没有加载
        if (mClearDrawable != null) {
            setClearIconVisible(text.length() > 0);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Only ACTION_UP is caught, and only when x falls within the total right padding, which
        // includes the icon. Touches over the text and the DOWN and MOVE events go to the
        // superclass.
        if (event.getAction() == MotionEvent.ACTION_UP && getCompoundDrawables()[2] != null
                && event.getX() >= getWidth() - getTotalPaddingRight()) {
            // The empty text fires onTextChanged, which removes the icon.
            setText("");
            return true;
        }
        return super.onTouchEvent(event);
    }
}

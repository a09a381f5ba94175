/*
 * Text field that shows a clear icon at its right end while it holds text and the showClear option
 * is on, and empties itself when a touch ends on that icon. A TextWatcher recomputes clearVisible
 * on each text change, and afterTextChanged then swaps the right compound drawable. onTouchEvent
 * checks the icon's hit area before the normal EditText handling.
 */
package com.velsatro.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.EditText;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.res.ResourcesCompat;

import app.resources.DrawableRes2;
import app.resources.AttrRes;

@SuppressLint("AppCompatCustomView")
public class EditTextView extends EditText {

    public boolean showClearButton;
    /**
     * True only while showClearButton is set and the text is non-empty; the drawable and the touch
     * check both follow this flag.
     */
    public boolean clearVisible;
    public Drawable clearIcon;



    public EditTextView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        initAttributes(attrs);
    }

    public TextWatcher textWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // Only the flag changes here; the drawable is swapped in afterTextChanged, after the
            // edit has been applied.
            if(TextUtils.isEmpty(s) || !showClearButton){
                clearVisible = false;
            }else{
                clearVisible = true;
            }
        }

        @Override
        public void afterTextChanged(Editable s) {
            refreshClearVisibility(EditTextView.this);
        }
    };

    public static void refreshClearVisibility(EditTextView textView){
        textView.updateClearDrawable();
    }

    public final void updateClearDrawable(){
        if(clearVisible){
            setCompoundDrawablesWithIntrinsicBounds(null,null,clearIcon,null);
        }else{
            setCompoundDrawablesWithIntrinsicBounds(null,null,null,null);
        }
    }

    public final void initAttributes(AttributeSet attrs){
        // showClear defaults to false, and the TypedArray is recycled once it has been read.
        TypedArray array = getContext().obtainStyledAttributes(attrs, AttrRes.EditTextView);
        showClearButton = array.getBoolean(AttrRes.EditTextView_showClear, false);
        array.recycle();
        clearIcon = ResourcesCompat.getDrawable(getResources(), DrawableRes2.clearIcon,null);
        // Text set from XML is applied by the superclass constructor before this watcher is added,
        // so clearVisible starts false and no icon shows until the first edit.
        updateClearDrawable();
        addTextChangedListener(textWatcher);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if(clearVisible){
            if(event.getAction() == MotionEvent.ACTION_UP){
                int x = (int)event.getX();
                int y = (int)event.getY();
                // Index 2 of getCompoundDrawables is the right-hand drawable, in left, top, right,
                // bottom order.
                if(getCompoundDrawables()[2] != null){
                    // hit area of the right-hand clear icon
                    Rect rect = new Rect();
                    // The compound padding includes the icon's width, so a width of 400 with
                    // compound padding 60 and padding 12 gives a hit area from x = 340 to 388.
                    rect.left = getWidth() - getCompoundPaddingRight();
                    rect.top = getPaddingTop();
                    rect.right = getWidth() - getPaddingRight();
                    rect.bottom = getHeight() - getPaddingBottom();
                    if(rect.contains(x,y)){
                        // Emptying the text runs the watcher, which clears clearVisible and
                        // removes the icon; the event still goes on to super.onTouchEvent.
                        setText("");
                    }
                }
            }
        }
        return super.onTouchEvent(event);
    }

    /**
     * Only the flags change here; the icon on screen is updated by the watcher on the next text
     * change.
     */
    public void setShowClear(boolean showClear){
        this.showClearButton = showClear;
        if(showClearButton && length() > 0){
            clearVisible = true;
        }else{
            clearVisible = false;
        }
    }
}

/*
 * A slider that, once activate() is called, lets the user drag a handle (slideView) across this
 * view and, at the right edge, upwards through stacked step views. moveSlide clamps the horizontal
 * position and shows the step views and labels. At the right edge it hands the vertical offset to
 * updateSlideY, which clamps it and activates secondStep, then thirdStep, restyling the labels.
 * Releasing at the right edge calls the UnlockListener and stores a pocket time in the default
 * SharedPreferences, chosen by which step is activated. Releasing anywhere else snaps the handle
 * back to the start.
 */
package com.velsatro.widget;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.preference.PreferenceManager;

import app.resources.ColorRes;
import app.resources.DrawableRes2;
import app.resources.IdRes2;
import app.resources.LayoutRes2;

/**
 * As its own attach-state listener, it clears slideView's touch listener on detach.
 */
public class SwipeUnlockView extends FrameLayout implements View.OnAttachStateChangeListener {

    public Context context;
    public View slideView;
    public TextView titleText;
    /**
     * Current translations of slideView; slideY is zero or negative, since upward moves are
     * negative.
     */
    public float slideX, slideY;
    /**
     * Touch-down point; each move is measured relative to it.
     */
    public float downX, downY;
    public boolean dragging;
    public boolean unlocked;
    public UnlockListener unlockListener;
    public String text;
    public ImageView handleIcon;
    public TextView pocketLabel;
    public TextView openLabel;
    public View firstStep;
    public View secondStep;
    public View thirdStep;
    public ImageView arrowIcon;

    public interface UnlockListener {
        void onUnlock(SwipeUnlockView view);
    }

    public SwipeUnlockView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SwipeUnlockView(Context context, AttributeSet attrs, int defStyleAttr) {
        this(context, attrs, defStyleAttr, 0);
    }

    public SwipeUnlockView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        // initViews uses getContext(), so it does not depend on the context field assigned after
        // it.
        initViews();
        this.context = context;
    }

    public final void savePocketTime() {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = sp.edit();

        // thirdStep is checked first because it only activates after secondStep. Example: with
        // thirdStep active the stored time is now plus 3,600,000 ms and the minutes are 60. With
        // no step active nothing is written before apply.
        if (thirdStep.isActivated()) {
            editor.putLong("setting_pocket_time", System.currentTimeMillis() + 60 * 60 * 1000);
            editor.putLong("setting_pocket_time_min", 60);
        } else if (secondStep.isActivated()) {
            editor.putLong("setting_pocket_time", System.currentTimeMillis() + 10 * 60 * 1000);
            editor.putLong("setting_pocket_time_min", 10);
        }
        editor.apply();
    }

    public final void initViews() {
        final LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final View view = inflater.inflate(LayoutRes2.swipe_unlock_view, this, true);
        slideView = view.findViewById(IdRes2.slide_view);
        titleText = view.findViewById(IdRes2.title_text);
        pocketLabel = view.findViewById(IdRes2.pocket_label);
        openLabel = view.findViewById(IdRes2.open_label);
        firstStep = view.findViewById(IdRes2.first_step);
        secondStep = view.findViewById(IdRes2.second_step);
        thirdStep = view.findViewById(IdRes2.third_step);
        handleIcon = view.findViewById(IdRes2.handle_icon);
        arrowIcon = view.findViewById(IdRes2.arrow_icon);

        secondStep.setVisibility(View.INVISIBLE);
        thirdStep.setVisibility(View.INVISIBLE);
        pocketLabel.setVisibility(View.INVISIBLE);
        openLabel.setVisibility(View.INVISIBLE);

        // Called from the constructor, text is still null here, so the title keeps its layout text
        // until setText.
        if (!TextUtils.isEmpty(text)) {
            titleText.setText(text);
        }

        addOnAttachStateChangeListener(this);
    }

    public final boolean isSlidToEnd() {
        if (slideView != null) {
            // The handle is at the end when its left edge reaches the width minus its own width.
            // Example: a 400 px view with an 80 px handle gives 320.
            float threshold = getWidth() - slideView.getWidth();
            return slideX >= threshold;
        }
        return false;
    }

    public final void moveSlide(float x, float y) {
        if (slideView == null) {
            return;
        }

        // Negative x is pinned to 0; the step visibility is left as it was.
        if (x < 0) {
            slideX = 0;
        } else {
            float threshold = getWidth() - slideView.getWidth();
            // At or past the end, the handle is pinned, vertical dragging is enabled and the
            // unlocked handle image is shown.
            if (x >= threshold) {
                slideX = threshold;
                updateSlideY(threshold, y);
                unlocked = true;
                handleIcon.setBackgroundResource(DrawableRes2.handle_unlocked);
            } else {
                slideX = x;
                // Away from the end, y is forced to 0, which drops the handle back to the bottom
                // and deactivates the upper steps.
                updateSlideY(threshold, 0);
            }
            // Upper steps and labels appear as soon as the handle leaves the start.
            if (x > 0) {
                secondStep.setVisibility(View.VISIBLE);
                thirdStep.setVisibility(View.VISIBLE);
                pocketLabel.setVisibility(View.VISIBLE);
                openLabel.setVisibility(View.VISIBLE);
            } else {
                secondStep.setVisibility(View.INVISIBLE);
                thirdStep.setVisibility(View.INVISIBLE);
                pocketLabel.setVisibility(View.INVISIBLE);
                openLabel.setVisibility(View.INVISIBLE);
            }
        }
        slideView.setTranslationX(slideX);
    }

    @Override
    public void onViewAttachedToWindow(View v) {

    }

    @Override
    public void onViewDetachedFromWindow(View v) {
        if (slideView != null) {
            slideView.setOnTouchListener(null);
        }
    }

    public final void updateSlideY(float threshold, float y) {
        if (slideView == null) {
            return;
        }
        // Downward drags (positive y) are pinned to the bottom.
        if (y > 0) {
            slideY = 0;
        } else {
            // Upper limit: the handle's top can reach this view's top. Example: a 300 px view with
            // an 80 px handle gives −220.
            float yThreshold = -(getHeight() - slideView.getHeight());
            if (y < yThreshold) {
                slideY = yThreshold;
            } else {
                slideY = y;
                // secondStep activates once the drag rises more than the height difference between
                // secondStep and firstStep. Example: 160 and 80 give y below −80.
                if (y < -(secondStep.getHeight() - firstStep.getHeight())) {
                    secondStep.setActivated(true);
                    openLabel.setCompoundDrawablesWithIntrinsicBounds(context.getResources().getDrawable(DrawableRes2.label_indicator), null, null, null);
                    // thirdStep needs the further rise. Example: third 200, second 160 and first
                    // 80 give −(200 + 160 − 160 − 10) = −190.
                    if (slideY < -(thirdStep.getHeight() + secondStep.getHeight() - firstStep.getHeight() * 2 - 10)) {
                        thirdStep.setActivated(true);
                        openLabel.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
                        pocketLabel.setCompoundDrawablesWithIntrinsicBounds(context.getResources().getDrawable(DrawableRes2.label_indicator), null, null,null);
                        openLabel.setTextColor(getResources().getColor(ColorRes.label_normal));
                        pocketLabel.setTextColor(getResources().getColor(ColorRes.label_selected));
                    } else {
                        thirdStep.setActivated(false);
                        openLabel.setCompoundDrawablesWithIntrinsicBounds(context.getResources().getDrawable(DrawableRes2.label_indicator), null, null, null);
                        pocketLabel.setCompoundDrawablesWithIntrinsicBounds(null, null, null,null);
                        openLabel.setTextColor(getResources().getColor(ColorRes.label_selected));
                        pocketLabel.setTextColor(getResources().getColor(ColorRes.label_normal));
                        firstStep.setBackgroundResource(DrawableRes2.first_step_selected);
                        arrowIcon.setVisibility(View.VISIBLE);
                    }

                } else {
                    // Below secondStep's threshold, both steps are deactivated and the labels,
                    // firstStep and the handle go back to their normal look.
                    secondStep.setActivated(false);
                    thirdStep.setActivated(false);
                    openLabel.setCompoundDrawables(null, null, null, null);
                    pocketLabel.setCompoundDrawables(null, null, null, null);
                    openLabel.setTextColor(getResources().getColor(ColorRes.label_normal));
                    pocketLabel.setTextColor(getResources().getColor(ColorRes.label_normal));
                    firstStep.setBackgroundResource(DrawableRes2.first_step_normal);
                    handleIcon.setBackgroundResource(DrawableRes2.handle_normal);
                    arrowIcon.setVisibility(View.GONE);
                }
            }
        }
        // The vertical translation is applied on every path, including the clamped ones.
        slideView.setTranslationY(slideY);
    }

    public void setText(String text) {
        this.text = text;
        if (titleText != null) {
            // titleText can only be null if initViews has not run.
            titleText.setText(text);
        }
    }

    public void setUnlockListener(UnlockListener listener) {
        this.unlockListener = listener;
    }

    public void activate() {
        if (slideView != null) {
            // Each activation shows the handle and returns it to the start.
            slideView.setVisibility(View.VISIBLE);
            slideX = 0;
            slideView.setTranslationX(slideX);
            // The listener goes on this view, not on slideView, so touches anywhere in it drive
            // the handle.
            setOnTouchListener(new OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    switch (event.getAction()) {
                        case MotionEvent.ACTION_DOWN: {
                            dragging = true;
                            downX = event.getX();
                            downY = event.getY();
                            // Returning true on down is what makes the following move and up
                            // events arrive.
                            return true;
                        }
                        case MotionEvent.ACTION_CANCEL:
                        case MotionEvent.ACTION_UP: {
                            dragging = false;
                            // The unlock is reported and the pocket time saved only when a
                            // listener is set.
                            if (isSlidToEnd()) {
                                if (unlockListener != null) {
                                    unlockListener.onUnlock(SwipeUnlockView.this);
                                    savePocketTime();
                                }
                            } else {
                                // A release short of the end snaps the handle back and hides the
                                // steps.
                                moveSlide(0, 0);
                            }
                            return false;
                        }
                        case MotionEvent.ACTION_MOVE: {
                            // The handle moves only while dragging and while the pointer is below
                            // slideView's current top edge.
                            if (dragging && event.getY() > slideView.getY()) {
                                moveSlide(event.getX() - downX, event.getY() - downY);
                            }
                            return false;
                        }
                    }
                    return false;
                }
            });
        }
        if (firstStep != null) {
            // firstStep is marked active from the start, as the base step.
            firstStep.setActivated(true);
        }
    }

}

/*
 * A horizontal press-and-hold control with an empty ring view followed by an icon. A quick tap
 * fires the click listener; when long-clicking is enabled, holding animates an arc over the ring
 * and fires the long-click listener once it completes. The touch listener records the down point
 * and time and calls startPress, which drives circleProgress through an ObjectAnimator, and onDraw
 * turns that progress into the arc. The shared state field is set to 1 by startPress and to 2 by
 * the animator's end callback, and cancelPress or reset return it to 0.
 */
package pcg.talkbackplus.directive;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.VectorDrawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.annotation.Nullable;

import app.resources.DrawableRes2;

import app.util.DeviceUtils;

public class AiAssistantButton extends LinearLayout {

    public View ringView;
    public ImageView iconView;

    public OnClickListener clickListener;
    public OnLongClickListener longClickListener;

    public int circleProgress;
    public Path arcPath;
    public RectF arcRect;
    public Paint ringPaint;
    public Animator animator;

    public boolean longClickable;

    // 0 = idle, 1 = press in progress, 2 = long press completed
    public int state;

    /**
     * Milliseconds used both as the ring animation's duration and as the cut-off below which a
     * release counts as a tap.
     */
    public final long holdDuration = 500L;

    public AiAssistantButton(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AiAssistantButton(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        this(context, attrs, defStyleAttr, 0);
    }

    public AiAssistantButton(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);

        setOrientation(LinearLayout.HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);

        ringView = new View(context);
        int ringSize = DeviceUtils.dpToPx(context, 20);
        LinearLayout.LayoutParams ringParams = new LinearLayout.LayoutParams(ringSize, ringSize);
        ringParams.rightMargin = DeviceUtils.dpToPx(context, 14);
        addView(ringView, ringParams);

        iconView = new ImageView(context);
        iconView.setImageResource(DrawableRes2.ai_assistance_speak_ic);
        int iconSize = DeviceUtils.dpToPx(context, 32);
        int iconPadding = DeviceUtils.dpToPx(context, 2);

        LinearLayout.LayoutParams iconParams = new LinearLayout.LayoutParams(iconSize, iconSize);
        iconView.setPadding(iconPadding, iconPadding, iconPadding, iconPadding);
        addView(iconView, iconParams);

        setOnTouchListener(new OnTouchListener() {
            public float downX, downY;
            public long downTime;

            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                switch (motionEvent.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        // Only a down inside the icon's bounds, in this layout's coordinates,
                        // starts a press and returns true, which keeps the rest of the gesture
                        // coming to this listener.
                        Rect rect = new Rect(iconView.getLeft(), iconView.getTop(), iconView.getRight(), iconView.getBottom());
                        if (rect.contains((int) motionEvent.getX(), (int) motionEvent.getY())) {
                            downX = motionEvent.getX();
                            downY = motionEvent.getY();
                            downTime = System.currentTimeMillis();
                            startPress();
                            return true;
                        }
                        // a down outside the icon is treated like a move
                    case MotionEvent.ACTION_MOVE:
                        if (state == 1) {
                            float offsetX = motionEvent.getX() - downX;
                            float offsetY = motionEvent.getY() - downY;
                            // Straying more than 10 dp on either axis drops the press and cancels
                            // the ring animation before it can complete.
                            if (Math.abs(offsetX) > DeviceUtils.dpToPx(getContext(), 10) || Math.abs(offsetY) > DeviceUtils.dpToPx(getContext(), 10)) {
                                cancelPress();
                            }
                        }
                        break;
                    case MotionEvent.ACTION_CANCEL:
                    case MotionEvent.ACTION_UP:
                        long pressTime = System.currentTimeMillis() - downTime;
                        // A tap needs an ACTION_UP before holdDuration and within 10 dp on both
                        // axes, so ACTION_CANCEL never clicks. A 300 ms release 4 dp away clicks,
                        // while a 600 ms one does not.
                        if (motionEvent.getAction() == MotionEvent.ACTION_UP && pressTime < holdDuration) {
                            final float offsetX = motionEvent.getX() - downX;
                            final float offsetY = motionEvent.getY() - downY;
                            if (clickListener != null && Math.abs(offsetX) <= DeviceUtils.dpToPx(getContext(), 10) && Math.abs(offsetY) <= DeviceUtils.dpToPx(getContext(), 10)) {
                                clickListener.onClick(view);
                            }
                        }
                        // A completed long press (state 2) is left as is, so its background stays
                        // until reset or cancelPress runs.
                        if (state == 1) {
                            cancelPress();
                        }
                        break;
                }
                return false;
            }
        });

        ringPaint = new Paint();
        ringPaint.setStyle(Paint.Style.STROKE);
        ringPaint.setColor(0xFF27C393);
        ringPaint.setStrokeWidth(DeviceUtils.dpToPx(context, 2));
        ringPaint.setAntiAlias(true);

        // A LinearLayout skips onDraw by default, so without this the arc would never be drawn.
        setWillNotDraw(false);
        reset();
    }

    /**
     * Returns to idle: untints the icon, removes the completed background, stops the animation and
     * schedules a redraw that draws an empty path.
     */
    public void reset() {
        state = 0;
        setIconViewHighlight(false);
        iconView.setBackground(null);
        // Cancelling still delivers onAnimationEnd, but progress there is below its target, so no
        // long click fires.
        if (animator != null && animator.isRunning()) {
            animator.cancel();
        }
        postInvalidate();
    }

    public final void cancelPress() {
        state = 0;
        reset();
    }

    public final void startPress() {
        state = 1;
        // Without long-clicking the press is still tracked as state 1 for tap and move handling,
        // but nothing is highlighted or animated.
        if (!longClickable) {
            return;
        }
        setIconViewHighlight(true);
        // The target is 100 * 1.02 = 102, so the final sweep is 102 * 3.6 = 367.2 degrees, just
        // past a full circle. ObjectAnimator finds setCircleProgress by this property name, so
        // renaming either breaks the animation.
        animator = ObjectAnimator.ofInt(this, "circleProgress", 0, Float.valueOf(100f * 1.02f).intValue());
        animator.setDuration(holdDuration);
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // Only a run that reached 102 counts as a long press.
                if (circleProgress < Float.valueOf(100f * 1.02f).intValue()) {
                    return;
                }
                postInvalidate();
                state = 2;
                iconView.setBackgroundResource(DrawableRes2.record_send_voice_bg);
                if (longClickListener != null) {
                    longClickListener.onLongClick(AiAssistantButton.this);
                }
            }
        });
        animator.start();
    }

    private void setIconViewHighlight(boolean highlight) {
        if (iconView.getDrawable() instanceof VectorDrawable) {
            ((VectorDrawable) iconView.getDrawable()).setTint(highlight ? 0xFF27C393 : 0xFFDDDDDD);
        }
    }

    /**
     * Listeners are kept in fields rather than passed to the superclass, so the touch listener
     * alone decides when each fires.
     */
    @Override
    public void setOnClickListener(@Nullable OnClickListener listener) {
        this.clickListener = listener;
    }

    @Override
    public void setLongClickable(boolean longClickable) {
        // Only gates whether startPress animates; the tap path ignores it.
        this.longClickable = longClickable;
    }

    @Override
    public void setOnLongClickListener(@Nullable OnLongClickListener l) {
        this.longClickListener = l;
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Stops a running animator so it cannot fire the long click after detaching.
        cancelPress();
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        if (arcPath == null) {
            arcPath = new Path();
        }

        // The reused path is cleared on each draw, so outside state 1 nothing visible is drawn.
        arcPath.reset();
        if (state == 1) {
            if (arcRect == null) {
                int padding = DeviceUtils.dpToPx(getContext(), 1);
                // Computed once, inset 1 dp from the ring view's bounds, and kept for later draws.
                arcRect = new RectF(ringView.getLeft() + padding, ringView.getTop() + padding, ringView.getRight() - padding, ringView.getBottom() - padding);
            }
            new StringBuilder().append("ANIMATOR RECT: ").append(arcRect);
            // Starts at the top (-90 degrees) and sweeps clockwise 3.6 degrees per unit; progress
            // 50 gives a half ring.
            arcPath.addArc(arcRect, -90, circleProgress * 3.6f);
        }

        canvas.drawPath(arcPath, ringPaint);
    }

    public void setCircleProgress(int circleProgress) {
        this.circleProgress = circleProgress;
        // Called by the animator each frame, so the arc grows with the value.
        postInvalidate();
    }

}

/*
 * Draws a circular loading arc whose start and end angles are driven by two looping animators,
 * plus an animated integer progress value. startLoading builds an AnimatorSet that moves
 * startAngel and endAngel through keyframes. Each setter call posts a redraw, and onDraw strokes
 * the arc between the two angles. stopLoading breaks the loop by clearing the shared animatorSet
 * field before cancelling it. Stroke radius, width and color come from styled attributes read once
 * in the constructor, before the paint is built from them.
 */
package com.velsatro.widget;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import androidx.annotation.Keep;
import androidx.annotation.Nullable;

import app.resources.AttrRes;

public class LoadingView extends View {
    public Paint arcPaint;
    public Paint fillPaint;
    public AnimatorSet animatorSet;

    public float radius;
    public float strokeWidth;
    public int strokeColor;

    /**
     * Angles are in degrees, as Canvas.drawArc expects; onDraw sweeps from startAngel to endAngel.
     */
    public float startAngel;
    public float endAngel;
    public int offset;

    public int maxProgress = 100;
    public int progress = 0;

    public LoadingView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);

        initAttributes(context, attrs);
        offset = 25;
        initPaint();
    }

    /**
     * Called on each update of the progress animator in setProgress.
     */
    private void setCurrentProgress(int currentProgress) {
        this.progress = currentProgress;
        postInvalidate();
    }

    /**
     * Animates from the value currently shown to the target over 500 ms, with setCurrentProgress
     * applying each frame. A call made mid-animation starts from the in-between value and does not
     * cancel the earlier animator.
     */
    public void setProgress(int progress) {
        int currentProgress = this.progress;
        ValueAnimator progressAnimator = ValueAnimator.ofInt(currentProgress, progress);
        progressAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                setCurrentProgress((Integer) animation.getAnimatedValue());
            }
        });
        progressAnimator.setDuration(500);
        progressAnimator.start();
    }

    public final void initAttributes(Context context, @Nullable AttributeSet attrs) {
        Resources.Theme theme = context.getTheme();
        TypedArray typedArray = theme.obtainStyledAttributes(attrs, AttrRes.LoadingView, 0, 0);
        // When the attribute is absent, the defaults are raw pixel values, not dp.
        radius = typedArray.getDimension(AttrRes.LoadingView_radius, 60);
        strokeWidth = typedArray.getDimension(AttrRes.LoadingView_strokeWidth, 10);
        strokeColor = typedArray.getColor(AttrRes.LoadingView_strokeColor, 0x0000BCFF);
    }


    /**
     * Must run after initAttributes, because it copies strokeColor and strokeWidth into the paint.
     */
    public final void initPaint() {
        arcPaint = new Paint();
        arcPaint.setAntiAlias(true); //抗锯齿
        arcPaint.setDither(true); //防抖动
        arcPaint.setColor(strokeColor);
        arcPaint.setStyle(Paint.Style.STROKE);
        arcPaint.setStrokeCap(Paint.Cap.ROUND);
        arcPaint.setStrokeWidth(strokeWidth);
    }

    /**
     * 开始动画
     */
    public void startLoading() {
        // ObjectAnimator finds setStartAngel and setEndAngel by reflection from these property
        // names. The sweep (end minus start) goes 30, 240, 60, 30 degrees across the keyframes,
        // for example -75 - (-105) = 30 at the start and 180 - (-60) = 240 at the first third.
        ObjectAnimator startAngel =
                ObjectAnimator.ofFloat(this, "startAngel", -105, -60, 180, 255).setDuration(1500);
        ObjectAnimator endAngel =
                ObjectAnimator.ofFloat(this, "endAngel", -75, 180, 240, 285).setDuration(1500);
        animatorSet = new AnimatorSet();
        animatorSet.playTogether(startAngel, endAngel);
        // Restarting on end makes the set loop forever; the null check lets stopLoading break
        // the loop, since cancel also fires onAnimationEnd.
        animatorSet.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                if (animatorSet != null) {
                    animatorSet.start();
                }
            }

            @Override
            public void onAnimationCancel(Animator animation) {
                super.onAnimationCancel(animation);
            }
        });
        animatorSet.start();
    }

    /**
     * 停止动画
     */
    public void stopLoading() {
        // Nulls the field before cancel(), so the onAnimationEnd fired by cancel sees null and
        // does not restart the set.
        if (animatorSet != null) {
            AnimatorSet set = animatorSet;
            animatorSet = null;
            set.cancel();
            set.setTarget(null);
        }
    }

    public float getEndAngel() {
        return endAngel;
    }

    @Keep
    public LoadingView setEndAngel(float endAngel) {
        this.endAngel = endAngel;
        postInvalidate();
        return this;
    }

    public float getStartAngel() {
        return startAngel;
    }

    @Keep
    public LoadingView setStartAngel(float startAngel) {
        this.startAngel = startAngel;
        postInvalidate();
        return this;
    }

    @Override
    public void onDraw(Canvas canvas) {
        if (fillPaint == null) {
            fillPaint = new Paint();
            fillPaint.setColor(Color.RED);
            fillPaint.setStyle(Paint.Style.FILL);
        }

        if (progress >= 0) {
            // The square has side 2 * radius and is centered in the view; getWidth() / 2 is
            // integer division before the float radius is applied.
            RectF rectF = new RectF(getWidth() / 2 - radius, getHeight() / 2 - radius,
                    getWidth() / 2 + radius, getHeight() / 2 + radius);
            canvas.drawArc(rectF, startAngel, endAngel - startAngel, false, arcPaint);
        }
    }
}

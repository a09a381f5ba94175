/*
 * Draws a circular progress ring with the percentage written in its centre. The constructor reads
 * ring radius, stroke width and colours once from styled attributes and sets them on two Paint
 * objects. setProgress animates the value through the public setCurrentProgress setter, which
 * redraws at each step. onDraw paints a light full circle, then a coloured arc clockwise from the
 * top; both become more opaque as progress rises.
 */
package com.velsatro.widget;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import androidx.annotation.Nullable;

import res.R;

public class CircleProgressBar extends View {

    public float radius;

    public float strokeWidth;

    public int progressColor;

    public int textColor;

    /**
     * The arc and alpha use currentProgress as a fraction of maxProgress, but the text shows
     * currentProgress itself followed by a % sign.
     */
    public int maxProgress = 100, currentProgress = 0;

    public Paint progressPaint, textPaint;

    public float textWidth, textHeight;

    /**
     * Alpha at zero progress; onDraw adds up to 230 more, reaching 255 at full progress.
     */
    public int alphaBase = 25;

    public CircleProgressBar(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        readAttributes(context, attrs);
        initPaints();
    }

    // Called by the "currentProgress" ObjectAnimator in setProgress.
    public void setCurrentProgress(int currentProgress) {
        this.currentProgress = currentProgress;
        postInvalidate();
    }

    public final void readAttributes(Context context, AttributeSet attrs) {
        Resources.Theme theme = context.getTheme();
        // When an attribute is missing, its fallback applies: for example, radius 80 and stroke
        // width 10 in pixels.
        TypedArray typedArray = theme.obtainStyledAttributes(attrs, R.styleable.CircleProgressBar, 0, 0);
        radius = typedArray.getDimension(R.styleable.CircleProgressBar_radius, 80);
        strokeWidth = typedArray.getDimension(R.styleable.CircleProgressBar_strokeWidth, 10);
        progressColor = typedArray.getColor(R.styleable.CircleProgressBar_progressColor, 0xBCFF);
        textColor = typedArray.getColor(R.styleable.CircleProgressBar_textColor, 0);
    }

    public final void initPaints() {
        progressPaint = new Paint();
        progressPaint.setAntiAlias(true);
        progressPaint.setDither(true);
        progressPaint.setColor(progressColor);
        progressPaint.setStyle(Paint.Style.STROKE);
        progressPaint.setStrokeCap(Paint.Cap.ROUND);
        progressPaint.setStrokeWidth(strokeWidth);

        textPaint = new Paint();
        textPaint.setAntiAlias(true);
        textPaint.setStyle(Paint.Style.FILL);
        textPaint.setColor(textColor);
        // The text size is half the radius. textHeight, the sum of descent and ascent, is used in
        // onDraw to place the baseline near the vertical centre.
        textPaint.setTextSize(radius / 2);
        Paint.FontMetrics fontMetrics = textPaint.getFontMetrics();
        textHeight = fontMetrics.descent + Math.abs(fontMetrics.ascent);
    }

    @Override
    public void onDraw(Canvas canvas) {
        // A negative value skips drawing entirely, leaving the view blank.
        if (currentProgress < 0) return;
        // Example: progress 50 of 100 gives 25 + 0.5 * 230 = 140.
        int alpha = (int)(alphaBase + (float)currentProgress / maxProgress * 230);
        // A square with sides of twice the radius, centred in the view; the stroke is drawn on its
        // edge, so half the stroke width falls outside it.
        RectF rectF = new RectF(getWidth() / 2 - radius, getHeight() / 2 - radius, getWidth() / 2 + radius, getHeight() / 2 + radius);
        progressPaint.setColor(Color.parseColor("#DDDDDD"));
        progressPaint.setAlpha(alpha);
        // The same paint is recoloured for each pass, so the progress colour and alpha must be set
        // again before the second arc.
        canvas.drawArc(rectF, 0, 360, false, progressPaint);
        progressPaint.setColor(progressColor);
        progressPaint.setAlpha(alpha);
        // Starts at -90 degrees, the top, and sweeps clockwise; for example, 25 of 100 gives a 90
        // degree arc.
        canvas.drawArc(rectF, -90, (float)currentProgress / maxProgress * 360, false, progressPaint);
        String text = currentProgress + "%";
        textWidth = textPaint.measureText(text, 0, text.length());
        // Centred horizontally by the measured text width; adding a quarter of textHeight to the
        // vertical centre puts the baseline slightly below the middle.
        canvas.drawText(text, getWidth() / 2 - textWidth / 2, getHeight() / 2 + textHeight / 4, textPaint);
    }

    /**
     * Animates from the current value to progress over 500 ms. ObjectAnimator finds
     * setCurrentProgress through the property name "currentProgress", so renaming that setter
     * breaks the animation.
     */
    public void setProgress(int progress) {
        ObjectAnimator animator = ObjectAnimator.ofInt(this, "currentProgress", currentProgress, progress);
        animator.setDuration(500);
        animator.start();
    }
}

/*
 * Draws one straight line, dashed when a dash length is set, along the view's top edge when
 * orientation is 0 or its left edge when it is 1. The constructor reads the gap, dash length,
 * orientation and color from the view's attributes and prepares the Paint. onMeasure records the
 * spec sizes and makes the stroke as wide as the view. onDraw rebuilds the path from those sizes
 * each time.
 */
package com.velsatro.widget;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

import androidx.annotation.Nullable;

import app.resources.AttrRes;

public class LineDashView extends View {

    public Paint paint;
    /**
     * Stored as a float although it is read from an int attribute; only 0 and 1 draw anything.
     */
    public float orientation;
    public Path path;
    public int width;
    public int height;

    public LineDashView(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public LineDashView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        TypedArray res = context.obtainStyledAttributes(attrs, AttrRes.LineDashView, defStyleAttr, 0);
        // Both lengths default to 0 and are returned in pixels.
        float gap = res.getDimension(AttrRes.LineDashView_dashGap, 0);
        float strokeWidth = res.getDimension(AttrRes.LineDashView_dashWidth, 0);
        orientation = res.getInt(AttrRes.LineDashView_orientation, 0);
        ColorStateList colorStateList = res.getColorStateList(AttrRes.LineDashView_dashColor);
        res.recycle();
        if (colorStateList == null) {
            colorStateList = ColorStateList.valueOf(Color.BLACK);
        }
        // The color is resolved once, for the drawable state at construction, and is not looked up
        // again later.
        int strokeColor = colorStateList.getColorForState(getDrawableState(), 0);
        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(strokeColor);
        paint.setStyle(Paint.Style.STROKE);
        DashPathEffect pathEffect = null;
        // A zero dash length leaves no path effect, so the line is solid; a dashWidth of 4 px and
        // a dashGap of 2 px repeat 4 px on, 2 px off.
        if (strokeWidth > 0) {
            pathEffect = new DashPathEffect(new float[]{strokeWidth, gap}, 0);
        }
        paint.setPathEffect(pathEffect);
        path = new Path();
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        path.reset();
        if (orientation == 0) {
            path.moveTo(0, 0);
            path.lineTo(width, 0);
        } else if (orientation == 1) {
            path.moveTo(0, 0);
            path.lineTo(0, height);
        }
        canvas.drawPath(path, paint);
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // Takes the sizes from the measure specs rather than from the dimensions measured by
        // super.
        width = MeasureSpec.getSize(widthMeasureSpec);
        height = MeasureSpec.getSize(heightMeasureSpec);
        // The stroke is as thick as the full view width, whichever orientation is drawn.
        paint.setStrokeWidth(width);
    }
}

/*
 * AppCompat text view that thickens its glyphs by drawing them with FILL_AND_STROKE. The stroke
 * width is read from the StrokeTextView attributes when inflated from XML and reapplied to the
 * text paint before each draw.
 */
package com.velsatro.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;

import androidx.annotation.Nullable;

import app.resources.AttrRes;

import app.util.DeviceUtils;

public class MyTextView extends androidx.appcompat.widget.AppCompatTextView  {

    public float strokeWidth;
    /**
     * Code-created instances have no attributes, so the stroke stays 0 until setStrokeWidth is
     * called.
     */
    public MyTextView(Context context) {
        super(context);
        strokeWidth = 0;
    }

    public MyTextView(Context context, @Nullable AttributeSet attr) {
        super(context, attr);
        strokeWidth = 0;
        initAttributes(context, attr, 0);
    }

    public void initAttributes(Context context, @Nullable AttributeSet attr, int defStyle) {
        TypedArray t = context.obtainStyledAttributes(attr, AttrRes.StrokeTextView,defStyle,0);
        // Falls back to 0 px when the layout does not set strokeWidth.
        strokeWidth = t.getDimension(AttrRes.StrokeTextView_strokeWidth,DeviceUtils.dpToPx(context, 0));
        t.recycle();
    }

    @Override
    public void onDraw(Canvas canvas) {
        Paint textPaint = getPaint();
        textPaint.setStrokeWidth(strokeWidth);
        textPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        super.onDraw(canvas);
    }

    /**
     * Stores the width without invalidating, so it takes effect on the next draw.
     */
    public void setStrokeWidth(float width) {
        strokeWidth = width;
    }
}

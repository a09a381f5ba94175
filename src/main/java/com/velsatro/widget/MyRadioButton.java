/*
 * Radio button whose text is drawn with an outline stroke that thickens the glyphs. The width
 * comes from the StrokeTextView strokeWidth attribute and is applied to the text paint on every
 * draw.
 */
package com.velsatro.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.RadioButton;

import app.resources.AttrRes;

import app.util.DeviceUtils;

@SuppressLint("AppCompatCustomView")
public class MyRadioButton extends RadioButton {

    public float strokeWidth;
    public MyRadioButton(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public MyRadioButton(Context context, AttributeSet attrs, int defStyle) {
        super(context,attrs,defStyle);
        strokeWidth = 0;
        TypedArray t = context.obtainStyledAttributes(attrs, AttrRes.StrokeTextView,defStyle,0);
        // If the attribute is missing, the width is 0, so the text is drawn with no extra
        // thickness.
        strokeWidth = t.getDimension(AttrRes.StrokeTextView_strokeWidth,DeviceUtils.dpToPx(context, 0));
        t.recycle();
    }

    @Override
    public void onDraw(Canvas canvas) {
        Paint textPaint = getPaint();
        // The paint is set just before super.onDraw, so the text drawn by the superclass picks up
        // the stroke.
        textPaint.setStrokeWidth(strokeWidth);
        textPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        super.onDraw(canvas);
    }

    /**
     * Does not invalidate, so the new width shows only on the next redraw.
     */
    public void setStrokeWidth(float width) {
        strokeWidth = width;
    }

    @Override
    public void toggle() {
        // A plain RadioButton's toggle only checks. This version flips the state, so clicking a
        // checked button unchecks it.
        setChecked(!isChecked());
    }
}

/*
 * Draws a filled, anti-aliased circle centered in the view, with a diameter equal to the measured
 * width. Its color and alpha come from the backColor and backAlpha attributes.
 */
package com.velsatro.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import app.resources.AttrRes;

@SuppressLint("AppCompatCustomView")
public class RoundBackChange extends View {
    /**
     * Default color's own alpha is 0xDD. setAlpha later overrides it with the alpha field, which
     * defaults to 255 (opaque).
     */
    public int backColor = 0xDDFFFFFF;
    public int alpha = 255;

    public Paint paint;
    public RoundBackChange(Context context, AttributeSet attrs){
        super(context,attrs);
        paint = new Paint();
        TypedArray t = context.obtainStyledAttributes(attrs, AttrRes.RoundBackChange);
        backColor = t.getColor(AttrRes.RoundBackChange_backColor, backColor);
        alpha = t.getInt(AttrRes.RoundBackChange_backAlpha, alpha);
        t.recycle();

        paint.setColor(backColor);
        paint.setStyle(Paint.Style.FILL_AND_STROKE);
        paint.setAntiAlias(true);
        // Must come after setColor, because setColor also replaces the paint's alpha with the
        // color's.
        paint.setAlpha(alpha);
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.drawColor(Color.TRANSPARENT);
        // Radius is half the width. If the view is shorter than it is wide, the top and bottom of
        // the circle are cut off.
        canvas.drawCircle(getMeasuredWidth()/2,getMeasuredHeight()/2, getMeasuredWidth()/2, paint);
    }

    /**
     * setColor replaces the earlier backAlpha with the new color's alpha. There is no invalidate,
     * so the change appears on the next redraw.
     */
    public void setBackColor(int color) {
        backColor = color;
        paint.setColor(color);
    }
}

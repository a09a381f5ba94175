/*
 * Bitmap drawable that draws shifted up by half the canvas height minus half its own intrinsic
 * height.
 */
package com.velsatro.widget;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;

public class OffsetBitmapDrawable extends BitmapDrawable {

    public OffsetBitmapDrawable(Resources resources, Bitmap bitmap) {
        super(resources, bitmap);
    }

    @Override
    public void draw(Canvas canvas) {
        // For a 200px canvas and a 40px bitmap, offset is 100 - 20 = 80, so the bitmap is drawn
        // 80px higher; save and restore keep the shift out of later draws.
        int offset = canvas.getHeight() / 2 - getIntrinsicHeight() / 2;
        canvas.save();
        canvas.translate(0, -offset);
        super.draw(canvas);
        canvas.restore();
    }
}

package pcg.talkbackplus.view.cropviewlibrary.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import androidx.annotation.Nullable;

/**
 * Shows a screenshot with a selection frame over it. The frame's corners are kept in view pixels
 * as {top-left, top-right, bottom-left, bottom-right}; a drag near a corner moves that corner, a
 * drag inside the frame moves the whole frame. Grid counts draw the cells that a click area is
 * split into, and performCrop hands the framed part of the screenshot to the callback.
 */
public class CropView extends View {

    public interface CropBitmapCallBack {
        void onCropBitmap(Bitmap bitmap);
    }

    /** When set, refresh() frames the whole view instead of its middle. */
    public boolean isWindowRect;
    public float[][] corners;
    public Bitmap sourceBitmap;
    public CropBitmapCallBack cropBitmapCallBack;
    public int widthCount = 1;
    public int heightCount = 1;
    public Paint framePaint;
    public Paint gridPaint;
    public Paint maskPaint;
    public int dragCorner = -1;
    public float lastX;
    public float lastY;
    public float touchRadius;

    public CropView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        float density = getResources().getDisplayMetrics().density;
        touchRadius = 24 * density;
        framePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        framePaint.setStyle(Paint.Style.STROKE);
        framePaint.setStrokeWidth(2 * density);
        framePaint.setColor(Color.rgb(0x21, 0x96, 0xF3));
        gridPaint = new Paint(framePaint);
        gridPaint.setStrokeWidth(density);
        maskPaint = new Paint();
        maskPaint.setColor(Color.argb(0x66, 0, 0, 0));
    }

    public void setSourceBitmap(Bitmap bitmap) {
        sourceBitmap = bitmap;
        invalidate();
    }

    public void setCropBitmapCallBack(CropBitmapCallBack callBack) {
        cropBitmapCallBack = callBack;
    }

    public void setWidthCount(int count) {
        widthCount = Math.max(1, count);
        invalidate();
    }

    public void setHeightCount(int count) {
        heightCount = Math.max(1, count);
        invalidate();
    }

    public float[][] getFour_corner_coordinate_positions() {
        if (corners == null) {
            refresh();
        }
        return corners;
    }

    public void setFour_corner_coordinate_positions(float[][] positions) {
        if (positions == null || positions.length < 4) {
            return;
        }
        corners = new float[4][];
        for (int i = 0; i < 4; i++) {
            corners[i] = new float[] {positions[i][0], positions[i][1]};
        }
        invalidate();
    }

    /** Resets the frame to the whole view (isWindowRect) or to its middle half. */
    public void refresh() {
        float w = getWidth() > 0 ? getWidth() : getResources().getDisplayMetrics().widthPixels;
        float h = getHeight() > 0 ? getHeight() : getResources().getDisplayMetrics().heightPixels;
        RectF r = isWindowRect ? new RectF(0, 0, w, h) : new RectF(w / 4, h / 4, w * 3 / 4, h * 3 / 4);
        setFour_corner_coordinate_positions(new float[][] {
                {r.left, r.top}, {r.right, r.top}, {r.left, r.bottom}, {r.right, r.bottom}});
    }

    public RectF frameRect() {
        float[][] c = getFour_corner_coordinate_positions();
        return new RectF(Math.min(c[0][0], c[2][0]), Math.min(c[0][1], c[1][1]),
                Math.max(c[1][0], c[3][0]), Math.max(c[2][1], c[3][1]));
    }

    /** Cuts the framed part out of the screenshot, scaled from view to bitmap pixels. */
    public void performCrop() {
        if (sourceBitmap == null || cropBitmapCallBack == null) {
            return;
        }
        RectF r = frameRect();
        float sx = getWidth() > 0 ? sourceBitmap.getWidth() / (float) getWidth() : 1f;
        float sy = getHeight() > 0 ? sourceBitmap.getHeight() / (float) getHeight() : 1f;
        int left = clamp(Math.round(r.left * sx), 0, sourceBitmap.getWidth() - 1);
        int top = clamp(Math.round(r.top * sy), 0, sourceBitmap.getHeight() - 1);
        int width = clamp(Math.round(r.width() * sx), 1, sourceBitmap.getWidth() - left);
        int height = clamp(Math.round(r.height() * sy), 1, sourceBitmap.getHeight() - top);
        cropBitmapCallBack.onCropBitmap(Bitmap.createBitmap(sourceBitmap, left, top, width, height));
    }

    public static int clamp(int value, int min, int max) {
        return Math.max(min, Math.min(max, value));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (sourceBitmap != null) {
            canvas.drawBitmap(sourceBitmap, null, new RectF(0, 0, getWidth(), getHeight()), null);
        }
        RectF r = frameRect();
        canvas.drawRect(0, 0, getWidth(), r.top, maskPaint);
        canvas.drawRect(0, r.bottom, getWidth(), getHeight(), maskPaint);
        canvas.drawRect(0, r.top, r.left, r.bottom, maskPaint);
        canvas.drawRect(r.right, r.top, getWidth(), r.bottom, maskPaint);
        canvas.drawRect(r, framePaint);
        for (int i = 1; i < widthCount; i++) {
            float x = r.left + r.width() * i / widthCount;
            canvas.drawLine(x, r.top, x, r.bottom, gridPaint);
        }
        for (int i = 1; i < heightCount; i++) {
            float y = r.top + r.height() * i / heightCount;
            canvas.drawLine(r.left, y, r.right, y, gridPaint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float x = event.getX();
        float y = event.getY();
        float[][] c = getFour_corner_coordinate_positions();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                dragCorner = -1;
                for (int i = 0; i < 4; i++) {
                    if (Math.hypot(c[i][0] - x, c[i][1] - y) <= touchRadius) {
                        dragCorner = i;
                    }
                }
                if (dragCorner < 0 && !frameRect().contains(x, y)) {
                    return false;
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if (dragCorner >= 0) {
                    // A corner drags its two neighbours' shared edges, so the frame stays a rectangle.
                    c[dragCorner][0] = x;
                    c[dragCorner][1] = y;
                    c[dragCorner ^ 2][0] = x;
                    c[dragCorner ^ 1][1] = y;
                } else {
                    RectF r = frameRect();
                    float dx = Math.max(-r.left, Math.min(getWidth() - r.right, x - lastX));
                    float dy = Math.max(-r.top, Math.min(getHeight() - r.bottom, y - lastY));
                    for (float[] corner : c) {
                        corner[0] += dx;
                        corner[1] += dy;
                    }
                }
                invalidate();
                break;
            default:
                dragCorner = -1;
                break;
        }
        lastX = x;
        lastY = y;
        return true;
    }
}

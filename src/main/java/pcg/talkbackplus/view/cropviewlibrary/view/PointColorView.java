/*
 * Draws a target bitmap that the user can drag around inside the view. onTouchEvent turns each
 * move into a delta from raw screen coordinates, keeps the centre inside the view, reports it to
 * the listener and invalidates, and onDraw then folds the delta into the offset and draws. Until
 * setPosition is called, the offsets are the bitmap's top-left corner, which onLayout centres;
 * after it, they are the bitmap's centre.
 */
package pcg.talkbackplus.view.cropviewlibrary.view;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import androidx.annotation.Nullable;

import app.resources.MiscRes;

public class PointColorView extends View {

    public Bitmap bitmap;
    public Paint paint;

    public Rect srcRect;
    public Rect dstRect;

    public int offsetX;
    public int offsetY;

    public int centerX;
    public int centerY;

    public int lastRawX;
    public int lastRawY;

    public int deltaX;
    public int deltaY;

    public Resources resources;
    /**
     * Set only by setPosition and never cleared; it switches the offsets from top-left corner to
     * centre.
     */
    public boolean positioned;
    public int viewHeight;
    public int viewWidth;

    public OnPositionChangeListener listener;

    public PointColorView(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PointColorView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        resources = getResources();
        loadBitmap();
        initPaint();
    }

    public final void loadBitmap() {
        bitmap = BitmapFactory.decodeResource(getResources(), MiscRes.targeting);
        // The source rectangle covers the whole bitmap, so it is drawn at its own pixel size.
        srcRect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
    }

    public final void initPaint() {
        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setFilterBitmap(true);
        paint.setDither(true);
    }

    /**
     * x and y are taken as the bitmap's centre in view pixels and are not clamped here;
     * setPosition(100, 200) with a 40x40 bitmap draws it over (80,180)-(120,220).
     */
    public void setPosition(int x, int y) {
        offsetX = x;
        offsetY = y;
        positioned = true;
        invalidate();
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Deltas from the last move are applied once and then cleared, so redraws not caused by
        // touch keep the offset in place.
        offsetX += deltaX;
        offsetY += deltaY;
        deltaX = 0;
        deltaY = 0;
        if (positioned) {
            // Integer halving drops a pixel for odd sizes: a 41-wide bitmap gives offsetX-20 to
            // offsetX+20, a 40-pixel-wide rectangle.
            dstRect = new Rect(offsetX - bitmap.getWidth() / 2, offsetY - bitmap.getHeight() / 2, offsetX + bitmap.getWidth() / 2, offsetY + bitmap.getHeight() / 2);
            centerX = offsetX;
            centerY = offsetY;
        } else {
            dstRect = new Rect(offsetX, offsetY, offsetX + bitmap.getWidth(), offsetY + bitmap.getHeight());
        }

        canvas.drawBitmap(bitmap, srcRect, dstRect, paint);
    }

    @Override
    public void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        viewHeight = getHeight();
        viewWidth = getWidth();
        // The centre is reset to the view's middle on every layout; in positioned mode the next
        // onDraw sets it back from the offsets.
        centerX = viewWidth / 2;
        centerY = viewHeight / 2;
        if (!positioned) { // 默认居中位置
            // With a 300-wide view and a 40-wide bitmap this gives offsetX 130, so the bitmap
            // spans 130 to 170 and its centre matches centerX 150.
            offsetX = (viewWidth - bitmap.getWidth()) / 2;
            offsetY = (viewHeight - bitmap.getHeight()) / 2;
        }

    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int rawX = (int) event.getRawX();
        int rawY = (int) event.getRawY();
        // Other actions only record the raw point, so the first move is measured from the
        // touch-down point.
        if (event.getAction() == MotionEvent.ACTION_MOVE) {
            int currentX = rawX - lastRawX;
            int currentY = rawY - lastRawY;

            // Raw coordinates are used so the view's own movement doesn't feed back into the
            // measurement; its current translation is added to the step.
            deltaX = (int) (currentX + getTranslationX());
            deltaY = (int) (currentY + getTranslationY());

            centerX += deltaX;
            centerY += deltaY;
            // Clamps the centre to half a bitmap from each edge; offsets are set to matching edge
            // values so the bitmap sits flush against the border.
            if (centerX < bitmap.getWidth() / 2) {
                centerX = bitmap.getWidth() / 2;
                offsetX = positioned ? centerX : 0;
                deltaX = 0;
            } else if (centerX >= viewWidth - bitmap.getWidth() / 2) {
                centerX = viewWidth - bitmap.getWidth() / 2;
                offsetX = positioned ? centerX : viewWidth - bitmap.getWidth();
                deltaX = 0;
            }

            if (centerY < bitmap.getHeight() / 2) {
                centerY = bitmap.getHeight() / 2;
                offsetY = positioned ? centerY : 0;
                deltaY = 0;
            } else if (centerY >= viewHeight - bitmap.getHeight() / 2) {
                centerY = viewHeight - bitmap.getHeight() / 2;
                offsetY = positioned ? centerY : viewHeight - bitmap.getHeight();
                deltaY = 0;
            }

            // The listener receives the centre after clamping, in view pixels.
            if (listener != null) {
                listener.onPositionChanged(centerX, centerY);
            }

            invalidate();

        }
        lastRawX = rawX;
        lastRawY = rawY;
        // Consuming every event, including the down, keeps the move events coming to this view.
        return true;
    }

    public interface OnPositionChangeListener {
        void onPositionChanged(int x, int y);
    }

    public void setCallback(OnPositionChangeListener listener) {
        this.listener = listener;
    }
}

/*
 * Shows a screenshot with a drawn overlay and records where the user points or draws a stroke on
 * it. A full-size ImageView holds the screenshot, and an overlay View on top calls drawByMode on
 * every draw. Touch handling set up in initInteraction writes touchX, touchY, path, pathData and
 * gestureDuration, then posts an overlay invalidate so the next draw shows them. Callers set the
 * mode, screenshot flag and file before calling initInteraction, because that call loads the image
 * and picks the touch handler. Results are read back through getClickPos, getPathData and
 * getGestureDuration.
 */
package pcg.talkbackplus.shortcut.record;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.File;

import app.util.DeviceUtils;
import app.util.PathOutliner;

import app.render.ElementSelectorUtils;

public class ShortcutPagePreview extends FrameLayout {
    public final String tag = "ShortcutPagePreview";
    public Paint circlePaint, guidePaint, rectPaint, pathPaint;
    /**
     * -1 means no position. drawTouchDots skips any value that is not strictly positive, so a
     * point on the left or top edge also draws no dots.
     */
    public float touchX = -1, touchY = -1;
    public long gestureDuration = 0;
    public ImageView screenshotView;
    public View overlayView;
    public int mode;
    public boolean useScreenshot;
    public File screenshot;
    public GestureDetector gestureDetector;
    public Rect nodeRect;
    public String pathData;
    public Path path;
    /**
     * Width used to outline a stroke into a drawable shape, computed once from the context at
     * construction.
     */
    public final float strokeWidth = DeviceUtils.dpToPx(getContext(), 10);

    public LabelListener labelListener;
    public PathGestureDetector strokeTracker;

    public ShortcutPagePreview(@NonNull Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ShortcutPagePreview(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        this(context, attrs, defStyleAttr, 0);
    }

    public ShortcutPagePreview(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initPaints();
        screenshotView = new ImageView(context);
        addView(screenshotView, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        // FIT_XY stretches the screenshot to fill the view exactly, so the overlay and the image
        // share one coordinate space with no letterbox offset.
        screenshotView.setScaleType(ImageView.ScaleType.FIT_XY);
        // Added after the screenshot view so it draws on top; it receives the same attrs and
        // styles passed to this layout.
        overlayView = new View(context, attrs, defStyleAttr, defStyleRes){
            @Override
            public void onDraw(Canvas canvas) {
                super.onDraw(canvas);
                drawByMode(canvas);
            }
        };
        addView(overlayView, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
    }

    /**
     * onPositionChanged fires for taps and throttled drags only in modes 1 and 2. onTouch receives
     * every raw event, and its empty default lets implementers ignore it.
     */
    public interface LabelListener{
        void onPositionChanged(float x, float y);
        default void onTouch(MotionEvent event){

        }
    }

    /**
     * Returns a new PointF on each call. It holds (-1, -1) when no point has been set or after a
     * mode 3 stroke ends.
     */
    public PointF getClickPos(){
        return new PointF(touchX, touchY);
    }

    public String getPathData() {
        return pathData;
    }

    public long getGestureDuration() {
        return gestureDuration;
    }

    public int getMode() {
        return mode;
    }

    public void setLabelListener(LabelListener listener){
        labelListener = listener;
    }

    // mode 1: node rect with touch dots, 2: crosshair cursor, 3: cursor with the drawn stroke
    private void drawByMode(Canvas canvas){
        if(getMode() == 1){
            drawDimBackground(canvas);
            drawNodeRect(canvas, nodeRect);
            drawTouchDots(canvas, touchX, touchY);
        }else if(getMode() == 2) {
            drawCursor(canvas, touchX, touchY);
        }else if(getMode() == 3){
            drawCursor(canvas, touchX, touchY);
            drawPathShape(canvas, path);
        }
    }

    public final void drawCursor(Canvas canvas, float x, float y){
        // The dim layer is drawn first so the guide lines and dots sit above it.
        drawDimBackground(canvas);
        drawGuideLines(canvas, x, y);
        drawTouchDots(canvas, x, y);
    }

    public final void drawDimBackground(Canvas canvas){
        canvas.drawColor(Color.parseColor("#41000000"));
    }

    public final void drawGuideLines(Canvas canvas, float x, float y){
        canvas.drawLine(0, y, getWidth(), y, guidePaint);
        canvas.drawLine(x, 0, x, getHeight(), guidePaint);
    }

    public final void drawTouchDots(Canvas canvas, float x, float y){
        if(x > 0 && y > 0){
            canvas.drawCircle(x, y, DeviceUtils.dpToPx(getContext(), 2), circlePaint);
            canvas.drawCircle(x, y, DeviceUtils.dpToPx(getContext(), 6), circlePaint);
            canvas.drawCircle(x, y, DeviceUtils.dpToPx(getContext(), 10), circlePaint);
        }
    }

    public final void drawNodeRect(Canvas canvas, Rect nodeRect){
        if(nodeRect != null){
            // The rectangle is drawn filled. The paint is then set back to stroke style with a
            // different colour, which is the state it keeps between draws.
            rectPaint.setStyle(Paint.Style.FILL);
            rectPaint.setColor(Color.parseColor("#80F83838"));
            canvas.drawRect(nodeRect, rectPaint);
            rectPaint.setStyle(Paint.Style.STROKE);
            rectPaint.setColor(Color.parseColor("#80FFFFFF"));
        }
    }

    public final void drawPathShape(Canvas canvas, Path path){
        // Both the field and the argument must be non-null; drawByMode passes the field, so a null
        // path draws nothing.
        if(this.path == null || path == null){
            return;
        }
        canvas.drawPath(path, pathPaint);
    }

    public final void initPaints(){
        circlePaint = new Paint();
        circlePaint.setStyle(Paint.Style.STROKE);
        circlePaint.setStrokeWidth(DeviceUtils.dpToPx(getContext(), 1));
        circlePaint.setColor(Color.WHITE);

        guidePaint = new Paint();
        guidePaint.setStyle(Paint.Style.STROKE);
        guidePaint.setStrokeWidth(DeviceUtils.dpToPx(getContext(), 1));
        guidePaint.setPathEffect(new DashPathEffect(new float[]{8f, 8f}, 0));
        guidePaint.setColor(Color.parseColor("#FF1414"));

        pathPaint = new Paint();
        pathPaint.setStyle(Paint.Style.STROKE);
        pathPaint.setStrokeWidth(DeviceUtils.dpToPx(getContext(), 2));
        pathPaint.setColor(Color.parseColor("#FF1414"));

        rectPaint = new Paint();
        rectPaint.setStrokeWidth(DeviceUtils.dpToPx(getContext(), 1));
    }

    public void setNodeRect(Rect nodeRect){
        this.nodeRect = nodeRect;
    }

    /**
     * Setting pathData rebuilds path at once: the string is parsed by ElementSelectorUtils and
     * outlined to strokeWidth. A null value clears both, so mode 3 draws no stroke.
     */
    public void setPathData(String pathData){
        this.pathData = pathData;
        if(pathData != null){
            this.path = PathOutliner.outline(ElementSelectorUtils.parsePath(pathData, 1.0f, -1, null), strokeWidth);
        }else{
            this.path = null;
        }
    }

    public void setUseScreenshot(boolean useScreenshot) {
        this.useScreenshot = useScreenshot;
    }

    public void setMode(int mode) {
        this.mode = mode;
    }

    public boolean isUseScreenshot() {
        return useScreenshot;
    }

    public void setScreenshot(File file) {
        this.screenshot = file;
    }

    public void setTouchPosition(float x, float y){
        this.touchX = x;
        this.touchY = y;
    }

    public void initInteraction(){
        // The image loads only when both the flag and the file are set. A file that fails to
        // decode gives a null bitmap and leaves the current image in place.
        if(isUseScreenshot() && screenshot != null){
            try{
                Bitmap bitmap = BitmapFactory.decodeFile(screenshot.getAbsolutePath());
                if(bitmap != null){
                    screenshotView.setImageBitmap(bitmap);
                }
            }catch (Exception e){

            }
        }

        // Cleared on each call so a detector from an earlier mode stops handling touches; modes
        // other than 1 and 2 leave it null.
        gestureDetector = null;

        if(getMode() == 2 || getMode() == 1){
            gestureDetector = new GestureDetector(getContext(), new GestureDetector.SimpleOnGestureListener(){
                public long lastScrollTime;

                @Override
                public boolean onDown(MotionEvent e) {
                    // Returning true on down makes onTouchEvent report the gesture as handled, so
                    // the view keeps receiving the move and up events the detector needs.
                    return true;
                }

                @Override
                public boolean onSingleTapUp(MotionEvent e) {
                    touchX = e.getX();
                    touchY = e.getY();
                    if(labelListener != null){
                        labelListener.onPositionChanged(touchX, touchY);
                    }
                    // postInvalidate only schedules an overlay redraw; drawByMode then reads the
                    // updated touch fields.
                    overlayView.postInvalidate();
                    return false;
                }

                @Override
                public boolean onScroll(@NonNull MotionEvent e1, @NonNull MotionEvent e2, float distanceX, float distanceY) {
                    // throttle position updates while dragging
                    if(System.currentTimeMillis() - lastScrollTime > 30){
                        if(e2.getX() != touchX || e2.getY() != touchY){
                            touchX = e2.getX();
                            touchY = e2.getY();
                            if(labelListener != null){
                                labelListener.onPositionChanged(touchX, touchY);
                            }
                            overlayView.postInvalidate();
                        }
                        // The timestamp advances even when the position is unchanged, which starts
                        // a new 30 ms window. Example: for moves 10 ms and 35 ms after an update,
                        // the first is skipped and the second applied.
                        lastScrollTime  = System.currentTimeMillis();
                    }
                    return super.onScroll(e1, e2, distanceX, distanceY);
                }
            });
        }else if(getMode() == 3) {
            strokeTracker = new PathGestureDetector(getContext());
            strokeTracker.setCallback(new PathGestureDetector.GestureListener() {
                @Override
                public void onGestureStart(MotionEvent event, Path path) {
                    // Each callback re-outlines the whole stroke so far, replacing the previous
                    // shape rather than adding to it.
                    ShortcutPagePreview.this.path = PathOutliner.outline(path, strokeWidth);
                    touchX = event.getX();
                    touchY = event.getY();
                    overlayView.postInvalidate();
                }

                @Override
                public void onGestureMove(MotionEvent event, Path path) {
                    ShortcutPagePreview.this.path = PathOutliner.outline(path, strokeWidth);
                    touchX = event.getX();
                    touchY = event.getY();
                    overlayView.postInvalidate();
                }

                @Override
                public void onGestureEnd(MotionEvent event, Path path, String pathData, long duration) {
                    ShortcutPagePreview.this.path = PathOutliner.outline(path, strokeWidth);
                    // Resetting to -1 hides the touch dots once the finger lifts, while the stroke
                    // outline stays drawn.
                    touchX = -1;
                    touchY = -1;
                    overlayView.postInvalidate();
                    // A null pathData keeps the data recorded or set earlier, while the duration
                    // is always overwritten.
                    if(pathData != null){
                        ShortcutPagePreview.this.pathData = pathData;
                    }
                    gestureDuration = duration;
                }
            });
        }

    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The listener sees every event before any detector, in every mode.
        if(labelListener != null){
            labelListener.onTouch(event);
        }
        // gestureDetector is checked first, so in modes 1 and 2 it handles touches even if a
        // stroke tracker was created earlier. The tracker is reached only when no detector exists.
        if(gestureDetector != null){
            return gestureDetector.onTouchEvent(event);
        }
        if(strokeTracker != null){
            return strokeTracker.onTouch(this, event);
        }
        return super.onTouchEvent(event);
    }
}

package pcg.talkbackplus.utils;

import android.content.Context;
import android.graphics.Matrix;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/**
 * An image view that zooms with two fingers (1x to 4x) and pans with one while zoomed; a tap is
 * still a click.
 */
public class ZoomImageView extends ImageView {
    private static final float MAX_SCALE = 4f;

    private final Matrix zoom = new Matrix();
    private float scale = 1f;
    private boolean gestured;
    private final ScaleGestureDetector scaleDetector;
    private final GestureDetector panDetector;

    public ZoomImageView(Context context) {
        this(context, null);
    }

    public ZoomImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                float factor = Math.max(1f / scale, Math.min(detector.getScaleFactor(), MAX_SCALE / scale));
                scale *= factor;
                zoom.postScale(factor, factor, detector.getFocusX(), detector.getFocusY());
                if (scale <= 1f) {
                    zoom.reset();
                }
                applyZoom();
                return true;
            }
        });
        panDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float dx, float dy) {
                if (scale <= 1f) {
                    return false;
                }
                zoom.postTranslate(-dx, -dy);
                applyZoom();
                return true;
            }
        });
    }

    public float getScale() {
        return scale;
    }

    private void applyZoom() {
        setScaleType(scale <= 1f ? ScaleType.FIT_CENTER : ScaleType.MATRIX);
        if (scale > 1f) {
            Matrix m = new Matrix();
            if (getDrawable() != null) {
                // start from the fitted image, then apply the gesture zoom
                float fit = Math.min((float) getWidth() / getDrawable().getIntrinsicWidth(),
                        (float) getHeight() / getDrawable().getIntrinsicHeight());
                m.setScale(fit, fit);
                m.postTranslate((getWidth() - getDrawable().getIntrinsicWidth() * fit) / 2f,
                        (getHeight() - getDrawable().getIntrinsicHeight() * fit) / 2f);
            }
            m.postConcat(zoom);
            setImageMatrix(m);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            gestured = false;
        }
        scaleDetector.onTouchEvent(event);
        boolean panned = panDetector.onTouchEvent(event);
        if (scaleDetector.isInProgress() || panned || event.getPointerCount() > 1) {
            gestured = true;
            return true;
        }
        if (gestured && event.getActionMasked() == MotionEvent.ACTION_UP) {
            // a zoom or pan ends without a click
            event.setAction(MotionEvent.ACTION_CANCEL);
        }
        return super.onTouchEvent(event);
    }
}

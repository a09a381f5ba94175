package app.util;

import android.graphics.Paint;
import android.graphics.Path;
import android.view.Surface;

/** Shapes for drawing recorded gestures and screens. */
public final class PathOutliner {

    private PathOutliner() {
    }

    /** The outline of path drawn with a round pen of the given width, as a fillable path. */
    public static Path outline(Path path, float strokeWidth) {
        Path out = new Path();
        if (path == null) return out;
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(strokeWidth);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.getFillPath(path, out);
        return out;
    }

    /**
     * A rotation in degrees: a Surface rotation (ROTATION_0 .. ROTATION_270, 0-3) is turned into
     * degrees, any other value is taken as degrees already (e.g. 270 stays 270).
     */
    public static int toDegrees(int rotation) {
        switch (rotation) {
            case Surface.ROTATION_0:
                return 0;
            case Surface.ROTATION_90:
                return 90;
            case Surface.ROTATION_180:
                return 180;
            case Surface.ROTATION_270:
                return 270;
            default:
                return ((rotation % 360) + 360) % 360;
        }
    }
}

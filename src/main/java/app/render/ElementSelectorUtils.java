package app.render;

import android.graphics.Path;
import android.graphics.Rect;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Recorded gesture paths: "Mx,yLx,yLx,y..." as PathGestureDetector writes them, in screen
 * pixels. A relativePos of 0 or more places the points relative to the element's top-left.
 */
public class ElementSelectorUtils {

    private static List<float[]> parsePoints(String pathData, float ratio, int relativePos, Rect elementRect) {
        List<float[]> points = new ArrayList<>();
        if (TextUtils.isEmpty(pathData)) return points;
        float dx = 0, dy = 0;
        if (relativePos >= 0 && elementRect != null) {
            dx = elementRect.left;
            dy = elementRect.top;
        }
        for (String part : pathData.split("(?=[ML])")) {
            if (part.length() < 2) continue;
            String[] xy = part.substring(1).split(",");
            if (xy.length < 2) continue;
            try {
                points.add(new float[]{dx + Float.parseFloat(xy[0]) * ratio, dy + Float.parseFloat(xy[1]) * ratio});
            } catch (NumberFormatException ignore) {
            }
        }
        return points;
    }

    /** The whole path. */
    public static Path parsePath(String pathData, float ratio, int relativePos, Rect elementRect) {
        Path path = new Path();
        List<float[]> points = parsePoints(pathData, ratio, relativePos, elementRect);
        for (int i = 0; i < points.size(); i++) {
            if (i == 0) path.moveTo(points.get(i)[0], points.get(i)[1]);
            else path.lineTo(points.get(i)[0], points.get(i)[1]);
        }
        return path;
    }

    /** One path per line between two recorded points (one for a single point: a tap). */
    public static List<Path> buildSegmentPaths(String pathData, float ratio, int relativePos, Rect elementRect) {
        List<Path> paths = new ArrayList<>();
        List<float[]> points = parsePoints(pathData, ratio, relativePos, elementRect);
        if (points.size() == 1) {
            Path path = new Path();
            path.moveTo(points.get(0)[0], points.get(0)[1]);
            paths.add(path);
        }
        for (int i = 1; i < points.size(); i++) {
            Path path = new Path();
            path.moveTo(points.get(i - 1)[0], points.get(i - 1)[1]);
            path.lineTo(points.get(i)[0], points.get(i)[1]);
            paths.add(path);
        }
        return paths;
    }
}

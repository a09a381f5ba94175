package app.render;

import android.graphics.Path;
import android.graphics.Rect;
import android.text.TextUtils;

import com.velsatro.rpa.model.ElementInfo;
import com.velsatro.rpa.model.ShortcutPageRecord;
import com.velsatro.rpa.model.selector.AbsoluteNodeSelector;
import com.velsatro.rpa.model.selector.SelectorChain;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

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

    /** A point as percentages of the screen, e.g. 540, 1200 on 1080 x 2400 gives "(50.0%, 50.0%)". */
    public static String formatPercent(float x, float y, int screenWidth, int screenHeight) {
        if (screenWidth <= 0 || screenHeight <= 0) return "";
        return String.format(Locale.ENGLISH, "(%.1f%%, %.1f%%)", 100f * x / screenWidth, 100f * y / screenHeight);
    }

    /** The record's saved click position, as formatPercent gives it. */
    public static String formatClickPosition(ShortcutPageRecord record) {
        android.graphics.PointF p = record.getClickPos();
        return p == null ? "" : formatPercent(p.x, p.y, record.getScreenWidth(), record.getScreenHeight());
    }

    /**
     * The area that the record's action uses (the picture area for 14, the colour area for 18, the
     * click area for 15/16, the selection area otherwise; conditions 17/26 by their type), as the
     * top-left and bottom-right corners of its bounding box; "" when none is set.
     */
    public static String formatAreaPercent(ShortcutPageRecord record) {
        int action = record.getAction();
        float[][] area;
        if (action == ShortcutPageRecord.ACTION_PICTURE || ((action == ShortcutPageRecord.ACTION_CONDITION || action == ShortcutPageRecord.ACTION_ROUND_CONDITION) && record.getConditionType() == ShortcutPageRecord.CONDITION_PICTURE)) {
            area = record.getPicArea();
        } else if (action == ShortcutPageRecord.ACTION_COLOR_CLICK || ((action == ShortcutPageRecord.ACTION_CONDITION || action == ShortcutPageRecord.ACTION_ROUND_CONDITION) && record.getConditionType() == ShortcutPageRecord.CONDITION_COLOR)) {
            area = record.getColorArea();
        } else if (action == ShortcutPageRecord.ACTION_AREA_RANDOM || action == ShortcutPageRecord.ACTION_AREA_ORDER) {
            area = record.getClickArea();
        } else {
            area = record.getArea(ShortcutPageRecord.SELECT_AREA);
        }
        if (area == null) return "";
        float l = Float.MAX_VALUE, t = Float.MAX_VALUE, r = -Float.MAX_VALUE, b = -Float.MAX_VALUE;
        for (float[] p : area) {
            if (p == null || p.length < 2) continue;
            l = Math.min(l, p[0]); t = Math.min(t, p[1]); r = Math.max(r, p[0]); b = Math.max(b, p[1]);
        }
        if (l > r || r - l + b - t <= 0) return "";
        return formatPercent(l, t, record.getScreenWidth(), record.getScreenHeight()) + "-"
                + formatPercent(r, b, record.getScreenWidth(), record.getScreenHeight());
    }

    /** The smallest visible element under the point (x, y) inside the screen, or null. */
    public static ElementInfo findSmallestElement(ElementInfo root, int screenWidth, int screenHeight, int x, int y) {
        if (root == null || !root.isPosInRect(x, y)) return null;
        if (x < 0 || y < 0 || x > screenWidth || y > screenHeight) return null;
        ElementInfo best = root;
        if (root.children != null) {
            for (ElementInfo child : root.children) {
                ElementInfo found = findSmallestElement(child, screenWidth, screenHeight, x, y);
                if (found != null && found.bounds.calcSquare() <= best.bounds.calcSquare()) {
                    best = found;
                }
            }
        }
        return best;
    }

    /** A chain of one selector matching the element's own text, description, resource id and class; null for null. */
    public static SelectorChain buildSelectorChain(ElementInfo element) {
        if (element == null) return null;
        AbsoluteNodeSelector selector = new AbsoluteNodeSelector();
        selector.shouldTextFullMatch = true;
        selector.shouldContentDescFullMatch = true;
        selector.matchText = element.text;
        selector.textMatters = !TextUtils.isEmpty(element.text);
        selector.matchContentDescText = element.contentDescription;
        selector.contentDescMatters = !TextUtils.isEmpty(element.contentDescription);
        selector.matchResourceIdText = element.resourceId;
        selector.resourceIdMatters = !TextUtils.isEmpty(element.resourceId);
        selector.matchClassNameText = element.className;
        selector.classNameMatters = !TextUtils.isEmpty(element.className);
        SelectorChain chain = new SelectorChain();
        chain.identifier = System.currentTimeMillis();
        chain.selectors.add(selector);
        return chain;
    }
}

package actions;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.velsatro.rpa.model.GNode;
import com.velsatro.rpa.model.ShortcutPageRecord;

import app.accessibility2.AccessibilityHost;
import app.automation.AccessibilityWaiter;
import app.render.AccessibilityHelper;

/**
 * Color click (action 18): looks in the record's color area of a screenshot for the recorded click
 * color, within a tolerance that the color progress (0-100) sets, and taps the first
 * pixel that matches. With graph node action 5 it only checks.
 */
public class ColorClickStep extends ScrollAction {
    public ColorClickStep(ShortcutPageRecord pageRecord, AccessibilityHost service, AccessibilityWaiter waiter, GNode node) {
        super(pageRecord, service, waiter, node);
    }

    @Override
    public boolean isReady() {
        float[][] area = getPageRecord().getColorArea();
        Bitmap bitmap = takeScreenshot();
        if (bitmap == null || area == null || area.length < 2) {
            addLog("no screenshot or color area");
            return false;
        }
        setFullBitmap(bitmap);
        int color = getPageRecord().getClickColor();
        int tolerance = Math.max(0, 100 - getPageRecord().getColorProgress()) * 255 / 100;
        float sx = bitmap.getWidth() / (float) Math.max(1, getPageRecord().getScreenWidth());
        float sy = bitmap.getHeight() / (float) Math.max(1, getPageRecord().getScreenHeight());
        int left = clamp((int) (area[0][0] * sx), bitmap.getWidth());
        int top = clamp((int) (area[0][1] * sy), bitmap.getHeight());
        int right = clamp((int) (area[1][0] * sx), bitmap.getWidth());
        int bottom = clamp((int) (area[1][1] * sy), bitmap.getHeight());
        for (int y = top; y < bottom; y++) {
            for (int x = left; x < right; x++) {
                int pixel = bitmap.getPixel(x, y);
                if (Math.abs(Color.red(pixel) - Color.red(color)) <= tolerance
                        && Math.abs(Color.green(pixel) - Color.green(color)) <= tolerance
                        && Math.abs(Color.blue(pixel) - Color.blue(color)) <= tolerance) {
                    GNode graphNode = getPageRecord().getGraph() != null && getPageRecord().getGraph().size() > 0
                            ? getPageRecord().getGraph().get(0) : null;
                    if (graphNode != null && graphNode.getAction() == ShortcutPageRecord.ACTION_FIND) {
                        return true;
                    }
                    return AccessibilityHelper.performTap(getEnvironment().getService(), x / sx, y / sy,
                            getClickPressDuration(getPageRecord()), false);
                }
            }
        }
        addLog("color not found");
        return false;
    }

    private static int clamp(int value, int max) {
        return Math.max(0, Math.min(value, max));
    }
}

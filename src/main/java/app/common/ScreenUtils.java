package app.common;

import android.content.Context;
import android.graphics.Rect;

/** Screen measures (written from SettingFragment). */
public class ScreenUtils {

    /** The area kept clear of the status bar: its height at the top, nothing elsewhere. */
    public static Rect getSafeArea(Context context) {
        int id = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
        return new Rect(0, id > 0 ? context.getResources().getDimensionPixelSize(id) : 0, 0, 0);
    }
}

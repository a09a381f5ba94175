package chat;

import android.view.WindowManager;

/**
 * Sets how a window's layout may extend into the display cutout area.
 */
public final class WindowCutoutHelper {
    public static void setCutoutMode(WindowManager.LayoutParams layoutParams, int mode) {
        layoutParams.layoutInDisplayCutoutMode = mode;
    }
}

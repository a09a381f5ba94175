package app.render;

import android.os.Build;

public class VersionUtils {
    /**
     * From Android 10 a service may not start another app's activity from the background, so apps
     * are opened through the app's own proxy activity.
     */
    public static boolean needsProxyActivity() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q;
    }
}

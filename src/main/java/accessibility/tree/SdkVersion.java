/*
 * Gives fixed true and false values and an Android 10 check that accepts either the compat helper
 * or the SDK level.
 */
package accessibility.tree;

import android.os.Build;

import androidx.core.os.BuildCompat;

public class SdkVersion {
    public static boolean alwaysTrue() {
        return true;
    }

    public static boolean alwaysFalse() {
        return false;
    }


    public static boolean isAndroid10OrLater() {
        return BuildCompat.isAtLeastQ() || Build.VERSION.SDK_INT  >= Build.VERSION_CODES.Q;
    }
}

/*
 * Resolves SharedPreferences by name; every overload ends in
 * ShortcutGestureDetector.getSharedPreferences and differs only in how the name is chosen, while
 * the URI constants share one content base.
 */
package app.prefs;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;

import androidx.annotation.NonNull;

public class PreferenceHelper {

    public static final Uri PREFERENCES_URI = Uri.parse("content://scanner.sharedpreferences.example");
    /**
     * Each derived URI appends one path segment (all, create or changed) to the base URI.
     */
    public static final Uri ALL_URI = Uri.withAppendedPath(PREFERENCES_URI, "all");
    public static final Uri CREATE_URI = Uri.withAppendedPath(PREFERENCES_URI, "create");
    public static final Uri CHANGED_URI = Uri.withAppendedPath(PREFERENCES_URI, "changed");


    /**
     * The default name is the package name plus "_preferences", so package a.b reads
     * a.b_preferences; getPreferences(context) also routes here.
     */
    public static SharedPreferences getDefaultPreferences(Context context) {
        return ShortcutGestureDetector.getSharedPreferences(context, context.getPackageName() + "_preferences");
    }

    public static SharedPreferences getPreferences(@NonNull Context context, String name) {
        return ShortcutGestureDetector.getSharedPreferences(context, name);
    }

    public static SharedPreferences getPreferences(@NonNull Context context) {
        return getDefaultPreferences(context);
    }

    public static SharedPreferences getSharedPreferences(@NonNull Context context, String name) {
        return getPreferences(context, name);
    }
}

package app.prefs;

import android.content.Context;
import android.content.SharedPreferences;

/** Opens the app's named preference files for PreferenceHelper. */
public final class ShortcutGestureDetector {

    private ShortcutGestureDetector() {
    }

    public static SharedPreferences getSharedPreferences(Context context, String name) {
        return context.getSharedPreferences(name, Context.MODE_PRIVATE);
    }
}

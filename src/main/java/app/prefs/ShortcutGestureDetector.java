package app.prefs;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Opens the app's named preferences in device-protected storage, which the ":acc" process can read
 * before the user unlocks (the database moves there too: TalkbackplusApplication.migrateDatabase).
 */
public class ShortcutGestureDetector {
    public static SharedPreferences getSharedPreferences(Context context, String name) {
        return context.createDeviceProtectedStorageContext().getSharedPreferences(name, Context.MODE_PRIVATE);
    }
}

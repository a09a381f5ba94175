/*
 * Gives the whole process static access to app settings. init keeps the application context in a
 * weak reference and builds a PrefStore. The typed getters and setters use that store, saving
 * every value as a string and parsing it back on read. The policy-agreement flag goes instead to
 * SharedPreferences obtained through PreferenceHelper, and getSharedPreferences opens a
 * device-protected preferences file. Call init before anything else: before it, the getters return
 * their defaults, but the put methods and remove throw.
 */
package app.util;

import android.content.Context;
import android.content.SharedPreferences;

import app.prefs.PreferenceHelper;

import java.lang.ref.WeakReference;

import app.db.dao.PrefStore;

public class LocalConfigManager {

    /**
     * Holds the application context rather than the caller's, so an activity passed to init is not
     * kept alive.
     */
    public static WeakReference<Context> contextRef;
    public static PrefStore prefs;


    public static void init(Context ctx) {
        // Stays null until init runs, and isInitialized checks only this reference.
        contextRef = new WeakReference<>(ctx.getApplicationContext());

        prefs = new PrefStore(contextRef.get());
    }


    public static boolean isInitialized() {
        return contextRef != null;
    }

    /**
     * Builds the file name as the package name plus "_preferences", the same name Android uses for
     * its default preferences file.
     */
    public static String getPreferencesName(Context ctx) {
        return ctx.getPackageName() + "_preferences";
    }
    public static void setPolicyAgreed(boolean isAgreed) {
        try {
            // Before init, contextRef is null and the resulting exception is swallowed, so the
            // call does nothing.
            if (contextRef.get() == null) {
                return;
            }
            SharedPreferences preferences = PreferenceHelper.getPreferences(contextRef.get(),
                    "launcher");
            preferences.edit()
                    .putBoolean("agree_policy", isAgreed)
                    .apply();
        } catch (Exception ignored) {

        }


    }

    public static boolean isPolicyAgreed() {
        boolean value = false;
        try {
            if (contextRef.get() == null) {
                return false;
            }
            SharedPreferences preferences = PreferenceHelper.getPreferences(contextRef.get(),
                    "launcher");
            // Returns false when the key is absent, the context has been collected, or init has
            // not run.
            value = preferences.getBoolean("agree_policy", false);
        } catch (Exception ignored) {

        }
        return value;
    }


    public static void putBoolean2(String key, boolean value) {
        // Stores the text "true" or "false"; putBoolean and saveBoolean both delegate here.
        prefs.putValue(key, String.valueOf(value));
    }
    public static void putBoolean(String key, boolean value) {
        putBoolean2(key, value);
    }

    public static void saveBoolean(String key, boolean value) {
        putBoolean2(key, value);
    }

    public static boolean getBoolean(String key, boolean value) {
        return getBoolean2(key, value);
    }

    public static int getInt(String key, int value) {
        return readInt(key, value);
    }

    public static int readInt(String key, int value) {
        try {
            // A missing key, a value that is not a decimal int (such as "abc" or "3000000000"), or
            // a call before init all return the default.
            String valueStr = prefs.getValue(key, null);
            if (valueStr != null) {
                return Integer.parseInt(valueStr);
            }
        } catch (Exception ignored) {

        }

        return value;
    }

    public static long getLong(String key, long value) {
        try {
            String valueStr = prefs.getValue(key, null);
            if (valueStr != null) {
                return Long.parseLong(valueStr);
            }
        } catch (Exception ignored) {

        }

        return value;
    }


    public static String getString(String key, String value) {
        try {
            // The default is also passed to the store, and it is returned again if the store gives
            // back null.
            String valueStr = prefs.getValue(key, value);
            if (valueStr != null) {
                return valueStr;
            }
        } catch (Exception ignored) {

        }

        return value;
    }
    public static SharedPreferences getSharedPreferences() {
        if (contextRef == null) {
            throw new RuntimeException("LocalConfigManager need init");
        }
        Context context = contextRef.get();

        String prefFileName = getPreferencesName(contextRef.get());

        // Uses device-protected storage, which can be read before the user unlocks the device.
        return context.createDeviceProtectedStorageContext().getSharedPreferences(prefFileName, Context.MODE_PRIVATE);
    }



    public static boolean getBoolean2(String key, boolean value) {
        try {
            String valueStr = prefs.getValue(key, null);
            if (valueStr != null) {
                // parseBoolean returns true only for "true" in any letter case. Any other stored
                // text, such as "1", reads as false rather than as the default.
                return Boolean.parseBoolean(valueStr);
            }
        } catch (Exception ignored) {

        }

        return value;
    }

    public static void putInt(String key, int value) {
        prefs.putValue(key, String.valueOf(value));
    }
    public static void putLong(String key, long value) {
        prefs.putValue(key, String.valueOf(value));
    }
    public static void putString(String key, String value) {
        prefs.putValue(key, value);
    }
    public static void remove(String key) {
        prefs.deleteById(key);
    }


    public static boolean isActionEnabled(String action) {
        // Unknown action names return false, and a null action throws.
        if (action.equals("InPocketContext")) {
           return LocalConfigManager.getBoolean2("preference_pocket_mode_enable", false);
        } else {
            // For the two tap actions, a true guide flag turns them on outright. Otherwise an
            // action is off only while its setting equals "-1,0", which is also the value used
            // when the key is unset. For example, TapTapAction with the guide off and a stored
            // "1,0" returns true.
            boolean guideOpen = LocalConfigManager.getBoolean2("preference_in_tap_guide", false);
            if (action.equals("TapTapAction") ) {
                if (!guideOpen) {
                    String value = LocalConfigManager.getString("preference_tap_tap_open", "-1,0");
                    if (value.equals("-1,0")) {
                       return false;
                    }
                }
            } else if (action.equals("TopTapAction")){
                if (!guideOpen) {
                    String value = LocalConfigManager.getString("preference_top_tap_open", "-1,0");
                    if (value.equals("-1,0")) {
                        return false;
                    }
                }
            } else if (action.equals("CloseAction")){
                return LocalConfigManager.getBoolean2("preference_close_top_open_directive_voice", false);
            } else {
                 return false;
            }
        }
        return true;
    }


}

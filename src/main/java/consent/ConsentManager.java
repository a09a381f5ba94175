package consent;

import android.content.Context;

import android.text.TextUtils;

import app.util.LocalConfigManager;

import java.util.Map;

/**
 * Whether the user has agreed to the privacy policy, which the SDKs wait for.
 */
public class ConsentManager {
    public static final ConsentManager instance = new ConsentManager();

    public static ConsentManager getInstance() {
        return instance;
    }

    public boolean isPolicyChecked(Context context) {
        if (!LocalConfigManager.isInitialized()) {
            LocalConfigManager.init(context);
        }
        return LocalConfigManager.isPolicyAgreed();
    }

    /** Puts the value under the key only when it is neither null nor empty. */
    public static void addToMap(String key, Object value, Map<String, Object> map) {
        if (key != null && value != null && !(value instanceof String && TextUtils.isEmpty((String) value))) {
            map.put(key, value);
        }
    }
}

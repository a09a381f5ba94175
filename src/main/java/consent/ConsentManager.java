package consent;

import android.content.Context;

import app.util.LocalConfigManager;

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
}

/*
 * Reads and writes the action bound to each gesture preference key, stored as ActionKey strings in
 * LocalConfigManager. getConfigByKey and saveConfig tie type-7 actions to the account uid.
 * getConfig instead resolves a key's default from PreferenceService groups. The constructor
 * initializes LocalConfigManager first because the key methods read and write through it.
 */
package app.service;

import android.content.Context;
import android.text.TextUtils;
import android.util.Pair;

import app.util.DeviceUtils;
import app.util.LocalConfigManager;

import com.velsatro.model.ActionKey;

public class GestureConfigService {
    public Context context;
    public PreferenceService configStore;

    public GestureConfigService(Context context) {
        this.context = context.getApplicationContext();
        if (!LocalConfigManager.isInitialized()) {
            LocalConfigManager.init(this.context);
        }
        this.configStore = new PreferenceService(this.context);
    }

    public ActionKey getConfig(String key) {
        // Groups are loaded lazily on first use, and again whenever the item list is empty.
        if (configStore.getItems() == null || configStore.getItems().size() == 0) {
            configStore.loadGroups();
        }
        // On devices where DeviceUtils reports the tap gesture unsupported, both tap keys yield
        // action type -1 without consulting defaults.
        if (DeviceUtils.isTapGestureUnsupported()) {
            if ("preference_tap_tap_open".equals(key)
                    || "preference_top_tap_open".equals(key)) {
                ActionKey ak = new ActionKey();
                ak.setActionType(-1);
                return ak;
            }
        }
        ActionKey configured = null;
        Pair<String, ?> pair = configStore.getDefaultValueForKey(key);
        if (pair != null && !TextUtils.isEmpty(pair.first)) {
            configured = ActionKey.parse(pair.first);
        }
        if (configured != null) {
            return configured;
        }
        // Fallback when no default string exists or it fails to parse: type 0 with action id 1.
        ActionKey def = new ActionKey();
        def.setActionType(0);
        def.setActionId(1L);
        return def;
    }

    public ActionKey getFingerprintConfig() {
        return getConfigByKey("preference_fingerprint_open");
    }

    public ActionKey getConfigByKey(String key) {
        String val = LocalConfigManager.getString(key, "");
        ActionKey ak = ActionKey.parse(val);
        if (ak != null) {
            // A type-7 action saved under another uid is returned as null while AccountManager
            // reports a non-empty uid; with an empty current uid it is returned as is.
            if (ak.getActionType() == 7) {
                if (!TextUtils.isEmpty(AccountManager.getUid())) {
                    if (!AccountManager.getUid().equals(ak.getActionUid())) {
                        return null;
                    }
                }
            }
        }
        return ak;
    }

    public ActionKey getTapTapConfig() {
        return getConfigByKey("preference_tap_tap_open");
    }

    public ActionKey getTopTapConfig() {
        return getConfigByKey("preference_top_tap_open");
    }

    public void setFingerprintConfig(ActionKey ak) {
        saveConfig("preference_fingerprint_open", ak);
    }

    public void saveConfig(String key, ActionKey ak) {
        if (ak != null) {
            if (ak.getActionType() == 7) {
                // Stamps the current uid so getConfigByKey can later reject this action under a
                // different account.
                ak.setActionUid(AccountManager.getUid());
            }
        }
        LocalConfigManager.putString(key, ActionKey.serialize(ak));
    }

    public void setTapTapConfig(ActionKey ak) {
        saveConfig("preference_tap_tap_open", ak);
    }

    public void setTopTapConfig(ActionKey ak) {
        saveConfig("preference_top_tap_open", ak);
    }
}

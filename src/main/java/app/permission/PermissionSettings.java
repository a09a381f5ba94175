package app.permission;

import android.content.Context;
import android.content.SharedPreferences;

import app.prefs.PreferenceHelper;

/**
 * 权限设置.
 */
public class PermissionSettings {

    /**
     * The App context.
     */
    public Context appContext;
    /**
     * The Prefs.
     */
    public SharedPreferences prefs;

    /**
     * Instantiates a new Permission settings.
     *
     * @param context the context
     */
    public PermissionSettings(Context context) {
        this.appContext = context.getApplicationContext();
        // Every setting below lives in this one preferences file, with the key as a suffix of each
        // stored name.
        prefs = PreferenceHelper.getPreferences(appContext, "permission_setting");
    }

    /**
     * Gets label.
     *
     * @param key the key
     * @return the label
     */
    public String getLabel(String key) {
        // The two storage keys share one label; any unknown key yields an empty string, never
        // null.
        String label;
        // A null key throws NullPointerException here, since switch on a String calls its
        // hashCode.
        switch (key) {
            case "PERMISSION_KEY_ACCESSIBILITY":
                label = "无障碍";
                break;
            case "PERMISSION_KEY_CAMERA":
                label = "相机";
                break;
            case "PERMISSION_KEY_AUDIO_RECORD":
                label = "麦克风";
                break;
            case "PERMISSION_KEY_BLUETOOTH":
                label = "蓝牙扫描";
                break;
            case "PERMISSION_KEY_GPS":
                label = "定位";
                break;
            case "PERMISSION_KEY_BACKGROUND_LOCATION":
                label = "后台定位";
                break;
            case "PERMISSION_KEY_SYSTEM_ALERT":
                label = "悬浮层";
                break;
            case "PERMISSION_KEY_BACKGROUND_ALERT":
                label = "后台弹出窗口";
                break;
            case "PERMISSION_KEY_ACTIVITY_RECOGNITION":
                label = "运动数据";
                break;
            case "PERMISSION_KEY_POWER":
                label = "电池优化";
                break;
            case "PERMISSION_KEY_LISTEN_NOTIFICATION":
                label = "监听消息通知";
                break;
            case "PERMISSION_KEY_READ_PHONE_STATE":
                label = "获取通话状态";
                break;
            case "PERMISSION_KEY_STORAGE":
            case "PERMISSION_KEY_STORAGE_MANAGER":
                label = "存储";
                break;
            default:
                label = "";
                break;
        }
        return label;
    }

    /**
     * Gets prefs.
     *
     * @return the prefs
     */
    public SharedPreferences getPrefs() {
        return prefs;
    }

    /**
     * Has auto battery retry boolean.
     *
     * @return the boolean
     */
    public boolean hasAutoBatteryRetry() {
        // The retry flag and the success mark are stored apart, and nothing here reads the success
        // mark back.
        return prefs.getBoolean("has_auto_battery_retry", false);
    }

    /**
     * Is permission open boolean.
     *
     * @param key the key
     * @return the boolean
     */
    public boolean isPermissionOpen(String key) {
        // Reads "permission_open_" plus the key, e.g. "permission_open_PERMISSION_KEY_CAMERA";
        // false until set.
        return prefs.getBoolean("permission_open_" + key, false);
    }

    /**
     * Has permission changed boolean.
     *
     * @param key the key
     * @return the boolean
     */
    public boolean hasPermissionChanged(String key) {
        // Once marked there is no method here that clears the changed flag, so it stays true.
        return prefs.getBoolean("has_permission_changed_" + key, false);
    }

    /**
     * Is auto battery retry needed boolean.
     *
     * @return the boolean
     */
    public boolean isAutoBatteryRetryNeeded() {
        return prefs.getBoolean("need_auto_battery_retry", false);
    }

    /**
     * Mark auto battery success.
     */
    public void markAutoBatterySuccess() {
        // Writes go through apply, which saves in the background; a read right after still sees
        // the new value in memory.
        prefs.edit().putBoolean("has_auto_battery_success", true).apply();
    }

    /**
     * Sets auto battery retry.
     *
     * @param hasAutoBatteryRetry the has auto battery retry
     */
    public void setAutoBatteryRetry(boolean hasAutoBatteryRetry) {
        prefs.edit().putBoolean("has_auto_battery_retry", hasAutoBatteryRetry).apply();
    }

    /**
     * Sets permission open.
     *
     * @param key  the key
     * @param open the open
     */
    public void setPermissionOpen(String key, boolean open) {
        prefs.edit().putBoolean("permission_open_" + key, open).apply();
    }

    /**
     * Sets need auto battery retry.
     *
     * @param needAutoBatteryRetry the need auto battery retry
     */
    public void setNeedAutoBatteryRetry(boolean needAutoBatteryRetry) {
        prefs.edit().putBoolean("need_auto_battery_retry", needAutoBatteryRetry).apply();
    }

    /**
     * Mark permission changed.
     *
     * @param key the key
     */
    public void markPermissionChanged(String key) {
        prefs.edit().putBoolean("has_permission_changed_" + key, true).apply();
    }
}

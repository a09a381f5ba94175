/*
 * Persists one on/off switch for copy monitoring in its own preference file, opened under the
 * application context, and reads it back as off when nothing has been saved.
 */
package app.service;

import android.content.Context;
import android.content.SharedPreferences;

import app.prefs.PreferenceHelper;

/**
 * Copy监听配置存储
 * 基于应用私有存储
 */
public class CopyMonitorStore {
    public Context context;
    public SharedPreferences prefs;

    public boolean isCopyMonitorEnabled() {
        return prefs.getBoolean("copymonitor_control", false);
    }

    public void setCopyMonitorEnabled(boolean flag) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("copymonitor_control", flag);
        // apply writes to disk asynchronously, but isCopyMonitorEnabled sees the new value at
        // once.
        editor.apply();
    }

    public CopyMonitorStore(Context context) {
        this.context = context.getApplicationContext();
        prefs = PreferenceHelper.getPreferences(this.context, "copymonitor_config_service");
    }
}

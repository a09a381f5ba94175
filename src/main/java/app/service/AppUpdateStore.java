/*
 * Keeps the app-update state in the private "app_update" preferences: a new-version flag and the
 * latest ResourceVersion as Gson JSON.
 */
package app.service;

import android.content.Context;
import android.content.SharedPreferences;

import org.greenrobot.eventbus.EventBus;

import com.google.gson.Gson;

import com.velsatro.model.ResourceVersion;

import event.Event;

public class AppUpdateStore {
    public Context context;
    public SharedPreferences prefs;

    public AppUpdateStore(Context context) {
        this.context = context.getApplicationContext();
        this.prefs = context.getSharedPreferences("app_update", Context.MODE_PRIVATE);
    }

    public boolean hasNewVersion() {
        return prefs.getBoolean("app_has_new_version", false);
    }

    public void setNewVersionFlag(boolean hasNew) {
        prefs.edit().putBoolean("app_has_new_version", hasNew).apply();
        // Posted on every write, even if the value is unchanged; apply() has already updated the
        // in-memory prefs, so a handler calling hasNewVersion sees the new value.
        EventBus.getDefault().post(new Event<>("MESSAGE_ON_UPDATE_APP"));
    }

    public void saveUpdateInfo(ResourceVersion info) {
        try {
            Gson gson = new Gson();
            // Null info stores null, which clears the key.
            String value = info == null ? null : gson.toJson(info);
            prefs.edit().putString("app_update_info", value).apply();
        } catch (Exception ignored) { }
    }
}

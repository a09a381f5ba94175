/*
 * Typed getters and setters over a PreferenceStore that keeps every value as a string. Numbers are
 * written in decimal form and booleans as "1" or "0". Reads parse the text back and return the
 * caller's default on any lookup or parse failure.
 */
package app.service;

import android.content.Context;

import app.db.dao.PreferenceStore;

public class SettingsStore {
    public PreferenceStore store;

    public Context context;

    public SettingsStore(Context context) {
        this.context = context;
        this.store = new PreferenceStore(context);
    }

    public String getString(String key) {
        return this.store.getValue(key);
    }

    public void putInt(String key, int value) {
        try {
            this.store.putValue(key, Integer.toString(value));
        } catch (Exception ignore) {}
    }

    public void putLong(String key, long value) {
        try {
            this.store.putValue(key, Long.toString(value));
        } catch (Exception ignore) {}
    }

    public void putBoolean(String key, boolean value) {
        // Exceptions from the store propagate to the caller here.
        this.store.putValue(key, String.valueOf(value ? 1 : 0));
    }

    public int getInt(String key, int defaultValue) {
        try {
            return Integer.parseInt(this.getString(key));
        } catch (Exception e) {
            return defaultValue;
        }
    }

    public long getLong(String key, long defaultValue) {
        try {
            return Long.parseLong(this.getString(key));
        } catch (Exception e) {
            return defaultValue;
        }
    }

    public boolean getBoolean(String key, boolean defaultValue) {
        try {
            int value = Integer.parseInt(this.getString(key));
            // Any parsed integer other than 1, such as 2, reads as false rather than the default;
            // only text that fails to parse gives the default.
            return value == 1;
        } catch (Exception e) {
            return defaultValue;
        }
    }

    public int getMaxDisplayCodeCount() {
        // Gives 1 when the key is missing or its value is not numeric.
        return this.getInt("max_display_code_count", 1);
    }

    public void setMaxDisplayCodeCount(int value) {
        this.putInt("max_display_code_count", value);
    }
}

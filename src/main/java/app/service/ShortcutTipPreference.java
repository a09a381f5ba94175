/*
 * Wraps the boolean preference_tip_shortcut_on_copy flag in LocalConfigManager, read and written
 * through its getBoolean2/putBoolean2 pair and defaulting to false.
 */
package app.service;

import android.content.Context;

import app.util.LocalConfigManager;

public class ShortcutTipPreference {
    public Context context;

    public ShortcutTipPreference(Context context) {
        this.context = context.getApplicationContext();
    }

    public boolean isShortcutTipOnCopy() {
        return LocalConfigManager.getBoolean2("preference_tip_shortcut_on_copy", false);
    }

    public void setShortcutTipOnCopy(boolean value) {
        LocalConfigManager.putBoolean2("preference_tip_shortcut_on_copy", value);
    }
}

/*
 * Reads and writes two voice-control values in the local config: a display counter that starts at
 * 0 and an on/off flag that defaults to false.
 */
package app.service;

import android.content.Context;

import app.util.LocalConfigManager;

public class VoiceControlSettings {
    public Context context;
    public VoiceControlSettings(Context context) {
        this.context = context.getApplicationContext();
    }

    public int getDisplayCodeTimes() {
        return LocalConfigManager.getInt("voice_control_display_code_times", 0);
    }

    public void incrementDisplayCodeTimes() {
        // On an unset counter the first call stores 1.
        LocalConfigManager.putInt("voice_control_display_code_times", getDisplayCodeTimes() + 1);
    }

    public boolean isDisplayCodeEnabled() {
        return LocalConfigManager.getBoolean2("voice_control_display_code", false);
    }

    public void setDisplayCodeEnabled(boolean value) {
        LocalConfigManager.putBoolean2("voice_control_display_code", value);
    }
}

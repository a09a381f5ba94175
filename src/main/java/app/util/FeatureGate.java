package app.util;

import android.content.Context;

import app.service.ConfigStore;

/**
 * The server's switch for the community features (feedback, join-group, market entries, the
 * "more" chat tabs): on while bit 1 of the stored switch_status is clear. Before the app has set
 * up LocalConfigManager no switch is stored, so the gate is on.
 */
public final class FeatureGate {

    private FeatureGate() {
    }

    public static boolean isEnabled() {
        Context context = LocalConfigManager.contextRef == null ? null : LocalConfigManager.contextRef.get();
        return context == null || new ConfigStore(context).isSwitchFlag2Clear();
    }
}

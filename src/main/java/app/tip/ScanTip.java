/*
 * Offers a one-time scanning tip when the caller says scanning is enabled and the local config has
 * the panel scanner option on. The constructor fixes scanEnabled and setDelay sets the delay
 * handed to the dispatcher. The usual canCreate, execute, isShown sequence then loads prefs,
 * builds the dialog, and finally shows it and clears the flag.
 */
package app.tip;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.view.View;

import app.resources.ResourceIds;
import app.util.LocalConfigManager;

import com.velsatro.widget.DialogOverlay;

import app.prefs.PreferenceHelper;

import tasks.Task;
import tasks.TaskSettings;

public class ScanTip extends Task {
    public DialogOverlay dialog;
    public SharedPreferences prefs;
    /**
     * Fixed at construction; canCreate refuses when it is false.
     */
    public boolean scanEnabled;
    public long showDelay;

    public ScanTip(Context context, boolean scanEnabled) {
        super(context);
        this.scanEnabled = scanEnabled;
        showDelay = 0;
    }

    private void onOkClicked(View v) {
        finish();
    }

    @Override
    public void execute() {
        dialog = new DialogOverlay(getContext())
                .setMode(1)
                .setTitleText("我知道了")
                .setTitleColor(Color.parseColor("#27C393"))
                .setSubtitleVisibility(View.GONE)
                .hideFooter()
                .setMessageText(getContext().getString(ResourceIds.scanTipTitle))
                .setMessageAlignment(2)
                .setContentAlignment(2)
                .setContentText(getContext().getString(ResourceIds.scanTipContent))
                .setPrimaryListener(v -> onOkClicked(v));
    }

    @Override
    public void finish() {
        if (dialog != null) {
            dialog.dismissWithAnimation();
        }
        super.finish();
    }

    @Override
    public boolean isShown() {
        if (dialog != null && prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            dialog.show();
            // After this write, the first test in canCreate fails, so the tip is not offered
            // again.
            editor.putBoolean("show_panel_can_scan", false);
            editor.apply();
            return true;
        }
        return false;
    }

    @Override
    public boolean canCreate() {
        prefs = PreferenceHelper.getPreferences(getContext());
        // All three conditions must hold. The scanner option defaults to false, so a missing
        // config entry blocks the tip.
        return prefs.getBoolean("show_panel_can_scan", true)
                && scanEnabled
                && LocalConfigManager.getBoolean("preference_panel_open_scanner", false);
    }

    @Override
    public TaskSettings createOptions() {
        // The tag is panelTip, not a scan-specific name, and the priority is 11.
        return new TaskSettings.Builder()
                .setTag("panelTip")
                .setPriority(11)
                .setDelay(showDelay)
                .build();
    }

    /**
     * Takes effect only if called before createOptions reads showDelay.
     */
    public void setDelay(long showDelay) {
        this.showDelay = showDelay;
    }


}

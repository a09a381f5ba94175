/*
 * Shows a one-time notice when BaseSensorDetector reports that its sensor is unavailable on this
 * device. It follows the shared canCreate, execute, isShown sequence. Its flag is kept in the
 * androidx default shared preferences rather than going through PreferenceHelper.
 */
package app.tip;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.view.View;

import androidx.preference.PreferenceManager;

import app.resources.ResourceIds;

import com.velsatro.widget.DialogOverlay;

import tasks.Task;
import tasks.TaskSettings;

import tap.BaseSensorDetector;

public class ImuTip extends Task {
    public DialogOverlay dialog;
    public SharedPreferences prefs;
    public long showDelay;

    public ImuTip(Context context) {
        super(context);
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
                .setMessageText(getContext().getString(ResourceIds.imuTipTitle))
                .setMessageAlignment(2)
                .setContentAlignment(2)
                .setContentText(getContext().getString(ResourceIds.imuTipContent))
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
            // Clearing the flag here makes the first test in canCreate fail from now on.
            editor.putBoolean("showimudialog", false);
            editor.apply();
            return true;
        }
        return false;
    }

    @Override
    public boolean canCreate() {
        // Reads the default shared preferences, unlike the tips that use PreferenceHelper, so
        // showimudialog must be written to this same file to have any effect.
        prefs = PreferenceManager.getDefaultSharedPreferences(getContext());
        // The flag is checked first, so the sensor probe is skipped once the notice has been
        // shown.
        return prefs.getBoolean("showimudialog", true) && !BaseSensorDetector.isAvailable(getContext());
    }

    @Override
    public TaskSettings createOptions() {
        // Priority 12, with the delay taken from showDelay, which stays 0 unless the public field
        // is written.
        return new TaskSettings.Builder()
                .setTag("imuTip")
                .setPriority(12)
                .setDelay(showDelay)
                .build();
    }
}

/*
 * Shows a one-time prompt about the background popup or background start state, on ROMs where
 * RomInfo asks for such a check. It follows the same Task sequence as the other tips: canCreate
 * loads prefs and checks the flag and the permission state, execute builds the dialog, and isShown
 * displays it and writes the flag to false. The confirm button notifies the DismissListener and
 * hides the dialog at once. Cancel closes through finish.
 */
package app.tip;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;

import app.resources.ResourceIds;
import app.util.PermissionUtils;
import app.util.RomInfo;

import com.velsatro.widget.DialogOverlay;

import app.prefs.PreferenceHelper;

import tasks.Task;
import tasks.TaskSettings;

public class BackgroundAlertTip extends Task {
    public DialogOverlay dialog;
    public SharedPreferences prefs;
    public DismissListener listener = null;
    public long showDelay;

    public BackgroundAlertTip(Context context) {
        super(context);
        showDelay = 0;
    }

    private void onConfirmClicked(View v) {
        if (listener != null) {
            listener.onDismiss();
        }
        // Uses hideImmediately rather than the animated dismissal, then signals completion through
        // the task callback.
        notifyAndDismiss();
    }

    private void onCancelClicked(View v) {
        finish();
    }

    @Override
    public void execute() {
        dialog = new DialogOverlay(getContext())
                .setMode(1)
                .setSubtitleText("去开启")
                .setTitleText("取消")
                .setMessageText(getContext().getString(ResourceIds.backgroundTipTitle))
                .setContentText(getContext().getString(ResourceIds.backgroundTipContent))
                .setSecondaryListener(v -> onConfirmClicked(v))
                .setPrimaryListener(v -> onCancelClicked(v));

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
            // Written only after show, so a task that never reaches isShown leaves the tip
            // eligible next time.
            editor.putBoolean("show_panel_background_alert_tip", false);
            editor.apply();
            return true;
        }
        return false;
    }

    @Override
    public boolean canCreate() {
        prefs = PreferenceHelper.getPreferences(getContext());
        // The popup check wins when RomInfo asks for both, and a ROM needing neither check never
        // shows the tip. Example: with the popup check needed, state 0 gives true and state 1
        // gives false, without the start check being tried.
        if (prefs.getBoolean("show_panel_background_alert_tip", true)) {
            if(RomInfo.needsBackgroundPopupCheck()){
                return PermissionUtils.getBackgroundPopupState(getContext()) == 0;
            }else if(RomInfo.needsBackgroundStartCheck()){
                return PermissionUtils.getBackgroundStartState(getContext())==1;
            }
        }
        return false;
    }

    @Override
    public TaskSettings createOptions() {
        return new TaskSettings.Builder()
                .setTag("backgroundTip")
                .setPriority(13)
                .setDelay(showDelay)
                .build();
    }

    /**
     * Always returns true, whether or not a dialog or callback exists.
     */
    public boolean notifyAndDismiss() {
        if (dialog != null) {
            dialog.hideImmediately();
        }
        if (getCallback() != null) {
            getCallback().onFinish();
        }
        return true;
    }

    public void setListener(DismissListener listener) {
        this.listener = listener;
    }

    public interface DismissListener {
        void onDismiss();
    }
}

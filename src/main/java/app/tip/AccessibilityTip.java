/*
 * Prompts the user, once, to turn on the accessibility service while the assistant service is not
 * running. It runs in the shared Task sequence: canCreate loads the preferences and decides
 * eligibility, execute builds the dialog, isShown displays it and clears the show flag, and
 * createOptions supplies tag, priority and delay. isShown depends on both earlier steps, because
 * prefs is assigned only in canCreate and dialog only in execute; if either step is skipped,
 * isShown returns false. Each button reports to the optional listener before the dialog closes.
 */
package app.tip;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;

import app.permission.PermissionSettings;
import app.resources.ResourceIds;

import com.velsatro.widget.DialogOverlay;

import app.prefs.PreferenceHelper;

import pcg.talkbackplus.AssistantService;
import pcg.talkbackplus.TalkbackplusApplication;

import tasks.Task;
import tasks.TaskSettings;

public class AccessibilityTip extends Task {
    public DialogOverlay dialog;
    public SharedPreferences prefs;
    public AccessibilityTipListener listener;
    /**
     * Delay passed to TaskSettings in createOptions. It starts at 0 and changes only if the public
     * field is written directly.
     */
    public long showDelay;
    public PermissionSettings permissionSettings;

    public AccessibilityTip(Context context) {
        super(context);
        showDelay = 0;
    }

    /**
     * The cancel path ends through finish, which also runs the base Task finish, unlike the
     * confirm path.
     */
    private void onCancelClicked(View view) {
        if (listener != null) {
            listener.onCancel();
        }
        finish();
    }

    private void onConfirmClicked(View view) {
        if (listener != null) {
            listener.onConfirm();
        }
        // Confirm closes through notifyAndDismiss, which reports completion straight to the task
        // callback instead of calling super.finish.
        notifyAndDismiss();
    }

    @Override
    public void execute() {
        permissionSettings = new PermissionSettings(getContext().getApplicationContext());

        String title;
        String message;
        // Uses the "changed" wording when PermissionSettings reports that the accessibility
        // permission changed, and the plain not-enabled wording otherwise.
        if(permissionSettings.hasPermissionChanged("PERMISSION_KEY_ACCESSIBILITY")) {
            title = getContext().getString(ResourceIds.noAccTipChangedTitle);
            message = getContext().getString(ResourceIds.noAccTipChangedContent);

        }else{
            title = getContext().getString(ResourceIds.noAccTipTitle);
            message = getContext().getString(ResourceIds.noAccTipContent);

        }
        dialog = new DialogOverlay(getContext())
                .setMode(1)
                .setTitleText("取消")
                .setSubtitleText("去开启")
                .setMessageText(title)
                .setMessageAlignment(2)
                .setContentAlignment(2)
                .setContentText(message)
                .setPrimaryListener(v -> onCancelClicked(v))
                .setSecondaryListener(v -> onConfirmClicked(v));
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
            // The flag is cleared only after the dialog is shown, so canCreate returns false on
            // later runs against the same preferences.
            editor.putBoolean("show_panel_no_acc_dialog", false);
            editor.apply();
            return true;
        }
        return false;
    }

    @Override
    public boolean canCreate() {
        prefs = PreferenceHelper.getPreferences(getContext());
        // Eligible only while the assistant service is not running and the flag still holds its
        // default true. A missing main component counts as not running.
        return !isServiceRunning() && prefs.getBoolean("show_panel_no_acc_dialog", true);
    }

    @Override
    public TaskSettings createOptions() {
        return new TaskSettings.Builder()
                .setTag("noAccTip")
                .setPriority(14)
                .setDelay(showDelay)
                .build();
    }

    public final boolean isServiceRunning() {
        return TalkbackplusApplication.getMainComponentApi() != null && TalkbackplusApplication.getMainComponentApi().getServiceState() == AssistantService.STATE_RUNNING;
    }

    /**
     * Returns true in every case. The dialog and the callback are each skipped when null.
     */
    public boolean notifyAndDismiss() {
        if (dialog != null) {
            dialog.dismissWithAnimation();
        }
        if (getCallback() != null) {
            getCallback().onFinish();
        }
        return true;
    }

    public void setListener(AccessibilityTipListener listener) {
        this.listener = listener;
    }

    public interface AccessibilityTipListener {
        void onConfirm();

        void onCancel();
    }
}

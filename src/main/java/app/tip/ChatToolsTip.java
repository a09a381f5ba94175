/*
 * Shows a fixed, one-time usage note with a single acknowledgement button, only when the assistant
 * service is running on a device that passes a RomInfo check. canCreate loads prefs and tests
 * eligibility, execute builds the dialog, and isShown displays it and clears the preference flag
 * so the note is not offered again. The only button closes through finish.
 */
package app.tip;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.view.View;

import app.util.RomInfo;

import com.velsatro.widget.DialogOverlay;

import app.prefs.PreferenceHelper;

import pcg.talkbackplus.AssistantService;
import pcg.talkbackplus.TalkbackplusApplication;

import tasks.Task;
import tasks.TaskSettings;

public class ChatToolsTip extends Task {
    public DialogOverlay dialog;
    public SharedPreferences prefs;

    public ChatToolsTip(Context context) {
        super(context);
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
                .setMessageText("回复助手使用提示")
                .setMessageAlignment(2)
                .setContentAlignment(2)
                .setContentText(
                        "OPPO手机在使用全面屏模式时，可能会与侧边条功能冲突，请尝试先关闭全面屏，确认生效后，再打开全面屏。"
                )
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
            // Uses the same key canCreate reads; writing false keeps canCreate returning false
            // afterwards.
            editor.putBoolean("show_tab_chat_tools_tip_dialog", false);
            editor.apply();
            return true;
        }
        return false;
    }

    @Override
    public boolean canCreate() {
        prefs = PreferenceHelper.getPreferences(getContext());
        // Both the running service and the device check must pass before the stored flag is read;
        // otherwise the result is false.
        if (isAssistantActive() && RomInfo.isOppo()) {
            return prefs.getBoolean("show_tab_chat_tools_tip_dialog", true);
        }
        return false;
    }

    @Override
    public TaskSettings createOptions() {
        // No delay is set here, unlike the other preference-gated tips.
        return new TaskSettings.Builder()
                .setTag("chatToolsTip")
                .setPriority(15)
                .build();
    }

    /**
     * The same service-state test the other tips use; it is false when no main component is
     * registered.
     */
    public final boolean isAssistantActive() {
        return TalkbackplusApplication.getMainComponentApi() != null && TalkbackplusApplication.getMainComponentApi().getServiceState() == AssistantService.STATE_RUNNING;
    }
}

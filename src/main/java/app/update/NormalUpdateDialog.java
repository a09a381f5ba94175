package app.update;

import android.content.Context;

import com.velsatro.widget.DialogOverlay;

import app.events.AppUtils;
import tasks.Task;

/**
 * The update dialog for an optional version. "稍后" remembers the version, and the dialog is not
 * offered for it again unless the user asked for the check (forced).
 */
public class NormalUpdateDialog extends Task {
    public DialogOverlay dialog;
    public String version;
    public boolean forced;
    public UpdateListener listener;

    public NormalUpdateDialog(Context context) {
        super(context);
    }

    public void setForced(boolean forced) {
        this.forced = forced;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public void setListener(UpdateListener listener) {
        this.listener = listener;
    }

    @Override
    public boolean canCreate() {
        return forced || version == null
                || !version.equals(AppUtils.getPreferences(getContext()).getString("skipped_version", null));
    }

    @Override
    public void execute() {
        dialog = new DialogOverlay(getContext())
                .setMode(1)
                .setMessageText("发现新版本")
                .setMessageAlignment(2)
                .setContentAlignment(2)
                .setContentText("新版本 " + version + " 可以更新")
                .setTitleText("稍后")
                .setPrimaryListener(v -> {
                    AppUtils.getPreferences(getContext()).edit().putString("skipped_version", version).apply();
                    finish();
                })
                .setSubtitleText("立即更新")
                .setSecondaryListener(v -> {
                    finish();
                    if (listener != null) {
                        listener.onUpdate();
                    }
                });
    }

    @Override
    public boolean isShown() {
        if (dialog != null) {
            dialog.show();
            return true;
        }
        return false;
    }

    @Override
    public void finish() {
        if (dialog != null) {
            dialog.dismissWithAnimation();
        }
        super.finish();
    }

    public interface UpdateListener {
        void onUpdate();
    }
}

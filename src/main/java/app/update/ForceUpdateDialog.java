package app.update;

import android.content.Context;

import com.velsatro.widget.DialogOverlay;

import tasks.Task;

/**
 * The update dialog for a version the server marks as required: it can't be dismissed by a tap
 * outside; "立即更新" starts the download, "暂不更新" ignores it for now.
 */
public class ForceUpdateDialog extends Task {
    public DialogOverlay dialog;
    public String version;
    public UpdateCallback listener;

    public ForceUpdateDialog(Context context) {
        super(context);
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public void setListener(UpdateCallback listener) {
        this.listener = listener;
    }

    @Override
    public void execute() {
        dialog = new DialogOverlay(getContext())
                .setMode(1)
                .setCancelable(false)
                .setMessageText("发现新版本")
                .setMessageAlignment(2)
                .setContentAlignment(2)
                .setContentText("新版本 " + version + " 需要更新后使用")
                .setTitleText("暂不更新")
                .setPrimaryListener(v -> {
                    finish();
                    if (listener != null) {
                        listener.onIgnore();
                    }
                })
                .setSubtitleText("立即更新")
                .setSecondaryListener(v -> {
                    finish();
                    if (listener != null) {
                        listener.onRetry();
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

    public interface UpdateCallback {
        void onRetry();

        void onIgnore();
    }
}

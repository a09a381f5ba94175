package app.update;

import android.content.Context;

/**
 * The update dialog for a version the server marks as required: it can't be dismissed by a tap
 * outside; "立即更新" starts the download, "暂不更新" ignores it for now.
 */
public class ForceUpdateDialog extends UpdateDialog {
    public UpdateCallback listener;

    public ForceUpdateDialog(Context context) {
        super(context);
    }

    public void setListener(UpdateCallback listener) {
        this.listener = listener;
    }

    @Override
    public void execute() {
        dialog = build("新版本 " + version + " 需要更新后使用", "暂不更新", () -> {
            if (listener != null) {
                listener.onIgnore();
            }
        }, () -> {
            if (listener != null) {
                listener.onRetry();
            }
        }).setCancelable(false);
    }

    public interface UpdateCallback {
        void onRetry();

        void onIgnore();
    }
}

package app.update;

import android.content.Context;

import app.events.AppUtils;

/**
 * The update dialog for an optional version. "稍后" remembers the version, and the dialog is not
 * offered for it again unless the user asked for the check (forced).
 */
public class NormalUpdateDialog extends UpdateDialog {
    public boolean forced;
    public UpdateListener listener;

    public NormalUpdateDialog(Context context) {
        super(context);
    }

    public void setForced(boolean forced) {
        this.forced = forced;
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
        dialog = build("新版本 " + version + " 可以更新", "稍后",
                () -> AppUtils.getPreferences(getContext()).edit().putString("skipped_version", version).apply(),
                () -> {
                    if (listener != null) {
                        listener.onUpdate();
                    }
                });
    }

    public interface UpdateListener {
        void onUpdate();
    }
}

package app.update;

import android.content.Context;
import android.view.View;

import com.velsatro.widget.DialogOverlay;

import tasks.Task;

/**
 * What the two update dialogs share: a dialog for {@link #version} with "立即更新" and a button to
 * put the update off, shown when the task queue reaches it.
 */
public abstract class UpdateDialog extends Task {
    public DialogOverlay dialog;
    public String version;

    public UpdateDialog(Context context) {
        super(context);
    }

    public void setVersion(String version) {
        this.version = version;
    }

    /** Builds the dialog; either button finishes the task before its own action runs. */
    protected DialogOverlay build(String content, String laterText, Runnable onLater, Runnable onUpdate) {
        return new DialogOverlay(getContext())
                .setMode(1)
                .setMessageText("发现新版本")
                .setMessageAlignment(2)
                .setContentAlignment(2)
                .setContentText(content)
                .setTitleText(laterText)
                .setPrimaryListener((View v) -> {
                    finish();
                    onLater.run();
                })
                .setSubtitleText("立即更新")
                .setSecondaryListener((View v) -> {
                    finish();
                    onUpdate.run();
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
}

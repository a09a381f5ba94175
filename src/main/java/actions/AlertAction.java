package actions;

import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.style.ImageSpan;
import android.view.View;

import com.velsatro.rpa.model.AlertInfo;
import com.velsatro.rpa.model.ExpressionInfo;
import com.velsatro.rpa.model.GNode;
import com.velsatro.rpa.model.ShortcutPageRecord;
import com.velsatro.rpa.overlay.DialogOverlay;
import com.velsatro.rpa.variate.Variate;

import app.accessibility2.AccessibilityHost;

import app.automation.AccessibilityWaiter;

import app.overlay.CustomToast;

import app.api.FileVariateApi;
import app.api.VariateItem;
import app.api.VariateResult;

import java.io.File;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

/**
 * Shows a toast or a blocking dialog and returns the button the user pressed as the step result.
 */
public class AlertAction extends AutomationTask {
    public DialogOverlay dialog;
    public AlertAction(ShortcutPageRecord pageRecord, AccessibilityHost service, AccessibilityWaiter waiter, GNode node) {
        super(pageRecord, service, waiter, node);
    }

    @Override
    public boolean isReady() {
        AlertInfo alertInfo = getPageRecord().getAlertInfo();
        if (alertInfo == null) {
            return false;
        }
        CharSequence message = buildMessage(alertInfo);
        CompletableFuture<Boolean> future = new CompletableFuture<>();
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(() -> showDialog(alertInfo, message, future));
        try {
            // Timeouts of 10 s or less are replaced by 60 s; e.g. 5000 waits 60000 ms, 20000 waits
            // 20000 ms.
            return future.get(alertInfo.getTimeout() > 10000L ? alertInfo.getTimeout() : 60000L, TimeUnit.MILLISECONDS);
        } catch (Exception ex) {
            // On timeout or interruption the dialog is dismissed on the main thread so it does not
            // stay on screen.
            handler.post(this::dismissDialog);
            return false;
        }
    }

    /**
     * Runs on the main looper because overlays must be created on the UI thread.
     */
    private void showDialog(AlertInfo alertInfo, CharSequence message, CompletableFuture<Boolean> future) {
        try {
            // Type 4 is a toast, which completes the future at once with true.
            if (alertInfo.getType() == AlertInfo.TYPE_TOAST) {
                CustomToast.makeText(getEnvironment().getService(), message == null ? "" : message, alertInfo.getShowTime());
                future.complete(true);
            } else if (alertInfo.getType() == AlertInfo.TYPE_ALERT) {
                // Type 2 shows alertInfo.getContent() rather than the built message and has only
                // one button.
                dialog = new DialogOverlay(getEnvironment().getService())
                        .setCancelable(false)
                        .setType(AlertInfo.TYPE_ALERT)
                        .setContent(alertInfo.getContent())
                        .setPrimaryClickListener((View view) -> {
                            future.complete(alertInfo.isFirstButtonResult());
                            ((DialogOverlay) view).dismiss();
                        });
                dialog.show();
            } else {
                dialog = new DialogOverlay(getEnvironment().getService())
                        .setCancelable(false)
                        .setType(alertInfo.getType())
                        .setContent(message)
                        .setTitle(alertInfo.getFirstButtonText())
                        .setActionText(alertInfo.getSecondButtonText())
                        .setPrimaryClickListener((View view) -> {
                            future.complete(alertInfo.isFirstButtonResult());
                            ((DialogOverlay) view).dismiss();
                        })
                        .setSecondaryClickListener((View view) -> {
                            future.complete(alertInfo.isSecondButtonResult());
                            ((DialogOverlay) view).dismiss();
                        });
                dialog.show();
            }
        }catch (Exception ignored) {

        }

    }
    private void dismissDialog() {
        if (dialog != null) {
            dialog.dismiss();
        }
    }

    /**
     * Joins expression parts into one message: type 2 parts are variates and become an image or
     * their display text; all other parts are appended as text.
     */
    public final CharSequence buildMessage(AlertInfo info) {
        if (info == null) {
            return "";
        }
        SpannableStringBuilder builder = new SpannableStringBuilder();
        List<ExpressionInfo> expressionContent = info.getExpressionContent();
        for (ExpressionInfo content : expressionContent) {
            if (content.getType() == 2) {
                try {
                    Variate findVariate = findVariate(content.getData());
                    if (findVariate != null) {
                        VariateResult res = getEnvironment().getStateListener().resolveVariate(getRecordIndex(), getRecordText(),
                                findVariate).join();
                        if (res instanceof FileVariateApi) {
                            FileVariateApi fileVariate = (FileVariateApi) res;
                            VariateItem[] items = fileVariate.getItems(getEnvironment().getService());
                            if (items != null && items.length > 0) {
                                VariateItem item = items[0];
                                Object value = item.getValue();
                                if (value instanceof File) {
                                    File file = (File) value;
                                    // The "|" is a placeholder character that the ImageSpan draws
                                    // over; an image that cannot be decoded is skipped.
                                    SpannableString placeholder = new SpannableString("|");
                                    Drawable d = Drawable.createFromPath(file.getAbsolutePath());
                                    if (d != null) {
                                        d.setBounds(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
                                        placeholder.setSpan(new ImageSpan(d), 0, 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                                        builder.append(placeholder);
                                    }
                                }
                            }
                        } else {
                            if (res != null) {
                                builder.append(res.toDisplayText());
                            }
                        }
                    }
                } catch (Exception ignored) {

                }

            }  else {
                builder.append(content.getData());
            }
        }
        return builder;
    }
}

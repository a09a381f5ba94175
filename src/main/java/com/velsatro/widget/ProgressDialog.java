/*
 * Non-cancelable dialog showing a message, a progress bar with a percent label, a colored status
 * line and confirm and cancel buttons. Its setters store their value and update views only when
 * they are already bound. onCreate inflates the layout, binds the views and replays the stored
 * message and progress, so values set before show() appear once created. Button clicks go to the
 * optional listeners, and width is set to 90% of the real screen width.
 */
package com.velsatro.widget;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Point;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityEvent;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;

import app.resources.IdRes2;
import app.resources.LayoutRes2;

import java.util.List;

public class ProgressDialog extends Dialog {

    public TextView messageView;
    public TextView percentView;
    public ProgressBar progressBar;
    public TextView statusView;
    public TextView confirmButton;
    public TextView cancelButton;
    public View.OnClickListener confirmListener;
    public View.OnClickListener cancelListener;
    public ViewGroup containerView;
    public Context context;

    public int progress;
    public String message;
    public String statusText;

    public ProgressDialog(@NonNull Context context) {
        super(context);
        this.context = context;
    }

    /**
     * A null listener makes the click do nothing; the dialog does not dismiss itself here.
     */
    private void onConfirmClick(View view) {
        if (confirmListener != null) {
            confirmListener.onClick(view);
        }
    }

    private void onCancelClick(View view) {
        if (cancelListener != null) {
            cancelListener.onClick(view);
        }
    }

    public void hideContainer() {
        containerView.setVisibility(View.GONE);
    }

    /**
     * Uses the full physical display size: a 1080 px wide screen gives 972 px. Needs the window,
     * so it runs after setContentView.
     */
    public final void setDialogWidth() {
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Point p = new Point();
        windowManager.getDefaultDisplay().getRealSize(p);
        int width = (int) (p.x * 0.9f);

        WindowManager.LayoutParams params = getWindow().getAttributes();
        params.width = width;

        getWindow().setAttributes(params);
    }

    /**
     * Swallows any exception from super.dismiss, such as one thrown when the window is already
     * gone.
     */
    @Override
    public void dismiss() {
        try {
            super.dismiss();
        } catch (Exception e) {
        }
    }

    /**
     * On focus, the event text is replaced with the message so accessibility services read it
     * aloud. This requires messageView to be bound.
     */
    @Override
    public boolean dispatchPopulateAccessibilityEvent(AccessibilityEvent event) {
        boolean handled = super.dispatchPopulateAccessibilityEvent(event);
        if (event.getEventType() == AccessibilityEvent.TYPE_VIEW_FOCUSED) {
            List<CharSequence> list = event.getText();
            list.clear();
            list.add(messageView.getText());
        }
        return handled;
    }

    /**
     * Needs setContentView to have run first, or the lookups find nothing.
     */
    public final void bindViews() {
        messageView = findViewById(IdRes2.message);
        percentView = findViewById(IdRes2.percentage);
        progressBar = findViewById(IdRes2.progress);
        statusView = findViewById(IdRes2.status);
        confirmButton = findViewById(IdRes2.action_confirm);
        cancelButton = findViewById(IdRes2.action_cancel);
        containerView = findViewById(IdRes2.container);

        confirmButton.setOnClickListener(this::onConfirmClick);
        cancelButton.setOnClickListener(this::onCancelClick);

        setMessage(message);
        setProgress(progress);
    }

    public ProgressDialog setMessage(String message) {
        if (messageView != null) {
            messageView.setText(message);
        };
        this.message = message;
        return this;
    }

    public ProgressDialog setProgress(int progress) {
        // Both views must be bound before either is touched. Progress 45 shows as "45%".
        if (progressBar != null && percentView != null) {
            progressBar.setProgress(progress, false);
            percentView.setText(progress + "%");
        };
        this.progress = progress;
        return this;
    }

    public ProgressDialog setSuccessText(String text) {
        this.statusText = text;
        if (statusView != null) {
            statusView.setText(text);
            // Green marks success; setErrorText uses red on the same view.
            statusView.setTextColor(Color.rgb(12, 173, 20));
        }
        return this;
    }

    public ProgressDialog setErrorText(String text) {
        this.statusText = text;
        if (statusView != null) {
            statusView.setText(text);
            statusView.setTextColor(Color.rgb(244, 67, 54));
        }
        return this;
    }

    public ProgressDialog setConfirmListener(View.OnClickListener listener) {
        this.confirmListener = listener;
        return this;
    }

    public ProgressDialog setCancelListener(View.OnClickListener listener) {
        this.cancelListener = listener;
        return this;
    }

    /**
     * Order matters: the layout must exist before bindViews, and the window attributes are
     * adjusted last. The back key and outside touches cannot close the dialog.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(LayoutRes2.dialog_progress);
        setCanceledOnTouchOutside(false);
        setCancelable(false);
        bindViews();
        setDialogWidth();
    }
}

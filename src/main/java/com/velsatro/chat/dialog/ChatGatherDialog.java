/*
 * Full-height overlay dialog with a text field for entering content to gather, plus cancel and
 * confirm buttons. Confirm trims the text and rejects an empty result with a toast. Otherwise it
 * dismisses the dialog and hands the text to the SubmitListener set through setListener.
 * setInitialContent can pre-fill the field after construction, and the window is configured so the
 * keyboard opens and the layout resizes around it.
 */
package com.velsatro.chat.dialog;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.velsatro.base.widget.DialogOverlay;
import com.velsatro.base.widget.ToastUtils;
import app.resources.LayoutRes2;
import app.resources.ResourceIds;

public class ChatGatherDialog extends DialogOverlay {
    public interface SubmitListener {
        void onSubmit(String content);
    }

    public EditText contentInput;
    public TextView cancelButton;
    public TextView confirmButton;
    public String initialContent;

    /**
     * Receives the trimmed, non-empty text on confirm; while it is null, confirm still validates
     * but neither dismisses nor submits.
     */
    public SubmitListener listener;

    public ChatGatherDialog(@NonNull Context context) {
        this(context, null);
    }

    public ChatGatherDialog(@NonNull Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ChatGatherDialog(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setContentLayout(LayoutRes2.dialog_chat_gather);

        View dialogContainer = getDialogContainer();
        dialogContainer.setPadding(0, 0, 0, 0);

        initOverlay();

        contentInput = findViewById(ResourceIds.gather_input);
        cancelButton = findViewById(ResourceIds.cancel_button);
        confirmButton = findViewById(ResourceIds.confirm_button);

        if (!TextUtils.isEmpty(initialContent)) {
            contentInput.setText(initialContent);
        }

        setupWindowLayout();

        cancelButton.setOnClickListener(this::onCancelClick);
        confirmButton.setOnClickListener(this::onConfirmClick);
    }

    private void onCancelClick(View v) {
        dismiss();
    }

    private void onConfirmClick(View v) {
        // Whitespace-only input trims to empty and is rejected, e.g. "  " shows the toast and
        // leaves the dialog open.
        String content = contentInput.getText().toString().trim();
        if (TextUtils.isEmpty(content)) {
            ToastUtils.show(getContext(), "请输入提供内容");
            return;
        }

        if (listener != null) {
            // dismiss() is called before the listener runs, so the callback happens after the
            // dismiss request.
            dismiss();
            listener.onSubmit(content);
        }
    }

    public ChatGatherDialog setListener(SubmitListener listener) {
        this.listener = listener;
        return this;
    }

    /**
     * Returns this for chaining; a null or empty value is stored but leaves the field's current
     * text unchanged.
     */
    public ChatGatherDialog setInitialContent(String initialContent) {
        this.initialContent = initialContent;
        if (!TextUtils.isEmpty(initialContent)) {
            contentInput.setText(this.initialContent);
        }
        return this;
    }

    /**
     * Called from the constructor; it edits the params returned by getWindowLayoutParams in place,
     * making the window full height.
     */
    public final void setupWindowLayout() {
        WindowManager.LayoutParams wlp = getWindowLayoutParams();

        wlp.height = WindowManager.LayoutParams.MATCH_PARENT;
        // 清除不可获取焦点及全屏布局相关标志，使输入框可弹出键盘
        wlp.flags &= 0xfbfffcf7;

        // ADJUST_RESIZE resizes the window around the on-screen keyboard and STATE_VISIBLE asks
        // for the keyboard to show, so the input is ready for typing.
        wlp.softInputMode = WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE | WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE;
    }
}

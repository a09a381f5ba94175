/*
 * Collects a line of text from the user in a full-height overlay with the soft keyboard shown.
 * Confirm trims the input and, when it is non-empty and a listener is set, dismisses the dialog
 * and passes the text to TextConfirmListener; cancel only dismisses. setInitialText prefills the
 * field after construction.
 */
package chat.dialog;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;

import app.resources.ResourceIds;
import app.resources.StringRes;

import com.velsatro.widget.DialogOverlay;
import com.velsatro.widget.ToastUtils;

public class ChatGatherDialog extends DialogOverlay {

    public TextConfirmListener listener;

    public String initialText;

    public EditText inputField;

    public TextView cancelButton;

    public TextView confirmButton;

    public ChatGatherDialog(Context context) {
        this(context, null);
    }

    public ChatGatherDialog(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ChatGatherDialog(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        setContentLayout(StringRes.gatherDialog);

        getDialogContainer().setPadding(0, 0, 0, 0);

        hideButtons();


        inputField = findViewById(ResourceIds.inputField);
        cancelButton = findViewById(ResourceIds.cancelButton);
        confirmButton = findViewById(ResourceIds.confirmButton);

        if (!TextUtils.isEmpty(initialText)) {
            inputField.setText(initialText);
        }

        configureWindow();

        cancelButton.setOnClickListener(this::onDismissClick);
        confirmButton.setOnClickListener(this::onOverlayDismissClick);
    }

    private void onDismissClick(View view) {
        dismissWithAnimation();
    }

    private void onOverlayDismissClick(View view) {
        // Trimming makes input of only spaces count as empty, which shows a toast and keeps the
        // dialog open.
        String text = inputField.getText().toString().trim();
        if (TextUtils.isEmpty(text)) {
            ToastUtils.showText(getContext(), "请输入提供内容");
        } else if (listener != null) {
            // The dialog is dismissed before the callback runs, so the listener gets the text
            // after dismissal has started.
            dismissWithAnimation();
            listener.onConfirm(text);
        }
    }

    public ChatGatherDialog setListener(TextConfirmListener listener) {
        this.listener = listener;
        return this;
    }

    /**
     * Returns this for chaining, e.g. new ChatGatherDialog(c).setInitialText("x").setListener(l).
     * An empty or null text leaves the field as it was.
     */
    public ChatGatherDialog setInitialText(String initialText) {
        this.initialText = initialText;

        if (!TextUtils.isEmpty(initialText)) {
            inputField.setText(initialText);
        }

        return this;
    }


    /**
     * Stretches the overlay window to full height, clears some window flags with a mask, and asks
     * for the keyboard to be shown with the window resized around it.
     */
    public final void configureWindow() {
        WindowManager.LayoutParams layoutParams = getWindowLayoutParams();
        layoutParams.height = ViewGroup.LayoutParams.MATCH_PARENT;
        layoutParams.flags &= 0xfbfffcf7;
        layoutParams.softInputMode = WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE;
    }

    public interface TextConfirmListener {
        void onConfirm(String text);
    }
}

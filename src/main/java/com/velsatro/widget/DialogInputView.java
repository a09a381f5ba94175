/*
 * Shows a dialog with one text field and two buttons. Cancel dismisses the dialog, and confirm
 * forwards the click to the listener given to setConfirmListener. Callers read the typed text
 * through getInputText, which only works once onCreateView has inflated the layout and assigned
 * inputField.
 */
package com.velsatro.widget;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import app.resources.IdRes2;
import app.resources.LayoutRes2;

public class DialogInputView extends DialogFragment {

    public EditText inputField;

    public View.OnClickListener confirmListener;

    private void onCancelClick(View v) {
        dismiss();
    }

    private void onConfirmClick(View v) {
        // Does nothing if setConfirmListener was never called. Unlike cancel,
        // confirm does not dismiss the dialog.
        if (confirmListener != null) {
            confirmListener.onClick(v);
        }
    }

    /**
     * 获取输入文本
     * @return 输入的文本
     */
    public String getInputText() {
        // inputField is assigned only in onCreateView, so calling this before the view exists
        // throws NullPointerException.
        return this.inputField.getText().toString();
    }

    /**
     * 设置确认按钮被点击所触发的事件。
     * @param listener 确认按钮点击事件
     */
    public DialogInputView setConfirmListener(View.OnClickListener listener) {
        // Returns this for chaining; it may be called before or after the view exists, because
        // onConfirmClick reads the field only when the button is clicked.
        this.confirmListener = listener;
        return this;
    }

    /**
     * Clears the dialog window background so only the inflated layout's own background is drawn;
     * getDialog() is null when the fragment is not shown as a dialog, and the window step is
     * skipped then.
     */
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        if(getDialog()!=null){
            getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
        // Inflated with no parent, so the root's layout parameters from XML are not resolved
        // against a container.
        View loginView = inflater.inflate(LayoutRes2.dialogInput,null);
        inputField = loginView.findViewById(IdRes2.content);
        TextView cancelBtn = loginView.findViewById(IdRes2.leftButton);
        TextView confirmBtn = loginView.findViewById(IdRes2.rightButton);
        cancelBtn.setOnClickListener(this::onCancelClick);
        confirmBtn.setOnClickListener(this::onConfirmClick);
        return loginView;
    }
}

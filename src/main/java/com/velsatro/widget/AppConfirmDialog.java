/*
 * Shows a modal confirmation dialog with a title, a message, and confirm and cancel buttons. Texts
 * can be set through the chained setters before or after the dialog is created. Each setter stores
 * its value and also writes it to the matching view once that view exists. initViews, run from
 * onCreate, then pushes the stored values into the views it has just found. Both buttons close the
 * dialog, but only confirm runs the stored listener first. The dialog is sized to 90% of the
 * screen width.
 */
package com.velsatro.widget;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Point;
import android.os.Bundle;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityEvent;
import android.widget.FrameLayout;
import android.widget.TextView;

import res.R;

import java.util.List;

public class AppConfirmDialog extends Dialog {
    public String title;
    public String message;
    public String confirmText;
    public String cancelText;
    public Context context;
    public View.OnClickListener confirmListener;
    public FrameLayout confirmButton;

    public FrameLayout cancelButton;
    public TextView messageView;

    public TextView titleView;
    public TextView confirmButtonText;
    public TextView cancelButtonText;

    /**
     * The context is kept for adjustWidth, which reads the screen size through it.
     */
    protected AppConfirmDialog(Context context) {
        super(context);
        this.context = context;
    }

    /**
     * Each button's label is taken as its first child, so the layout must place a TextView at
     * child index 0 of both button containers or the cast fails.
     */
    public final void initViews() {
        titleView = findViewById(R.id.confirm_dialog_title);
        messageView = findViewById(R.id.confirm_dialog_message);
        setDialogTitle(title);
        setMessageText(message);
        confirmButton = findViewById(R.id.confirm_positive_button);
        cancelButton = findViewById(R.id.confirm_negative_button);
        confirmButtonText = (TextView) confirmButton.getChildAt(0);
        cancelButtonText = (TextView) cancelButton.getChildAt(0);
        setConfirmText(confirmText);
        setCancelText(cancelText);

        confirmButton.setOnClickListener(this::onConfirmClick);
        cancelButton.setOnClickListener(this::onCancelClick);
    }

    /**
     * The listener runs before hide and dismiss, so it sees the dialog still showing.
     */
    private void onConfirmClick(View v){
        if (confirmListener != null) confirmListener.onClick(v);
        this.hide();
        this.dismiss();
    }

    private void onCancelClick(View v){
        this.hide();
        this.dismiss();
    }

    /**
     * When focus moves, accessibility services hear only the title: the event text filled in by
     * the superclass is cleared and replaced by the title text.
     */
    @Override
    public boolean dispatchPopulateAccessibilityEvent(AccessibilityEvent event) {
        boolean result = super.dispatchPopulateAccessibilityEvent(event);
        if (event.getEventType() == AccessibilityEvent.TYPE_VIEW_FOCUSED) {
            List<CharSequence> eventText = event.getText();
            eventText.clear();
            eventText.add(titleView.getText());
        }
        return result;
    }

    /**
     * Uses the display's real size, including system bar areas, so the width is 90% of the full
     * screen; for example, a 1080 px wide display gives 972 px. Height wraps the content.
     */
    public final void adjustWidth() {
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Point pt = new Point();
        Display display = wm.getDefaultDisplay();
        display.getRealSize(pt);

        WindowManager.LayoutParams params = this.getWindow().getAttributes();
        float slideChooserWidth = 0.9f * pt.x;
        params.width = (int) slideChooserWidth;
        params.height = WindowManager.LayoutParams.WRAP_CONTENT;
        this.getWindow().setAttributes(params);
    }

    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        setContentView(R.layout.confirm_dialog_layout);
        // With both calls, outside touches and the back key do not close the dialog, so a user can
        // close it only through its buttons.
        setCanceledOnTouchOutside(false);
        setCancelable(false);
        // initViews must come after setContentView, because it looks up views in that layout.
        initViews();
        adjustWidth();
    }

    /**
     * Before onCreate the view is still null, so the value is only stored and initViews applies it
     * later; each setter returns this for chaining.
     */
    public AppConfirmDialog setDialogTitle(String title){
        if(titleView != null)
            titleView.setText(title);
        this.title = title;
        return this;
    }

    public AppConfirmDialog setMessageText(String message){
        if(messageView != null)
            messageView.setText(message);
        this.message = message;
        return this;
    }

    public AppConfirmDialog setConfirmText(String confirmText){
        if(confirmButtonText != null)
            confirmButtonText.setText(confirmText);
        this.confirmText = confirmText;
        return this;
    }

    public AppConfirmDialog setCancelText(String cancelText){
        if(cancelButtonText != null)
            cancelButtonText.setText(cancelText);
        this.cancelText = cancelText;
        return this;
    }

}

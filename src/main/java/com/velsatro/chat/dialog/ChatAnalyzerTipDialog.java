/*
 * Overlay dialog that shows a fixed tip layout and closes when its close button is tapped; it
 * keeps no state of its own.
 */
package com.velsatro.chat.dialog;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.velsatro.base.widget.DialogOverlay;
import app.resources.LayoutRes2;
import app.resources.ResourceIds;

public class ChatAnalyzerTipDialog extends DialogOverlay {
    public ChatAnalyzerTipDialog(@NonNull Context context) {
        this(context, null);
    }

    public ChatAnalyzerTipDialog(@NonNull Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ChatAnalyzerTipDialog(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // The layout is set before initOverlay and the lookup below, so the close button is found
        // in this inflated content.
        setContentLayout(LayoutRes2.dialog_chat_analyzer_tip);

        View dialogContainer = getDialogContainer();
        // Padding is zeroed so the tip layout fills the dialog container edge to edge.
        dialogContainer.setPadding(0, 0, 0, 0);

        initOverlay();

        findViewById(ResourceIds.close_button).setOnClickListener(this::onCloseClick);
    }

    private void onCloseClick(View v) {
        dismiss();
    }
}

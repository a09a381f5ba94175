/*
 * Overlay dialog that shows a topic suggestion in a StreamPrinterView, or an empty-state hint when
 * there is none. The constructor sizes the container from the screen, finds its views, and calls
 * refreshContent once before any topic is set, so the hint shows first. setTopic stores a new
 * topic and refreshes, switching which of the two views is visible.
 */
package com.velsatro.chat.dialog;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.velsatro.base.widget.DialogOverlay;
import com.velsatro.widget.StreamPrinterView;
import app.resources.LayoutRes2;
import app.resources.ResourceIds;

import app.util.DeviceUtils;

public class ChatTopicDialog extends DialogOverlay {
    /**
     * Text to display; it is null until setTopic is called, and null or empty both count as no
     * topic.
     */
    public String topic;

    public ImageView closeView;
    public TextView emptyHintView;

    public StreamPrinterView streamView;

    public ChatTopicDialog(@NonNull Context context) {
        this(context, null);
    }

    public ChatTopicDialog(@NonNull Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ChatTopicDialog(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setContentLayout(LayoutRes2.dialog_chat_topic);

        View dialogContainer = getDialogContainer();
        dialogContainer.setPadding(0, 0, 0, 0);

        ConstraintLayout.LayoutParams params = (ConstraintLayout.LayoutParams) dialogContainer.getLayoutParams();
        // The container is sized to the screen width less 40 dp and the screen height less 170 dp,
        // as converted by dpToPx.
        params.width = DeviceUtils.getScreenWidth(getContext()) - DeviceUtils.dpToPx(getContext(), 40);
        params.height = DeviceUtils.getScreenHeight(getContext()) - DeviceUtils.dpToPx(getContext(), 170);

        initOverlay();

        closeView = findViewById(ResourceIds.close_button);
        emptyHintView = findViewById(ResourceIds.empty_hint);
        streamView = findViewById(ResourceIds.stream_printer);

        closeView.setOnClickListener(this::onCloseClick);

        // Runs before any setTopic call, so topic is null here and the empty hint is shown.
        refreshContent();
    }

    public ChatTopicDialog setTopic(String topic) {
        this.topic = topic;
        refreshContent();
        return this;
    }

    private void onCloseClick(View v) {
        dismiss();
    }

    /**
     * Exactly one of the hint and the stream view is visible after each call; e.g. setTopic("")
     * shows the hint text, while setTopic("abc") hides it and passes "abc" to the stream view.
     */
    public final void refreshContent() {
        if (TextUtils.isEmpty(topic)) {
            emptyHintView.setVisibility(View.VISIBLE);
            streamView.setVisibility(View.GONE);
            emptyHintView.setText("暂无建议，请前往采集信息");
        } else {
            emptyHintView.setVisibility(View.GONE);
            streamView.setVisibility(View.VISIBLE);
            streamView.setText(topic);
        }
    }
}

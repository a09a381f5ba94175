/*
 * Shows a topic text in a large overlay, either printed in a StreamPrinterView or, when there is
 * no text, as a fixed hint text. setTopic stores the text and rerenders, so the shown view matches
 * topicText after each call.
 */
package chat.dialog;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import app.accessibility3.GestureHelper;
import app.resources.ResourceIds;
import app.resources.StringRes;
import app.util.DeviceUtils;

import com.velsatro.widget.DialogOverlay;
import com.velsatro.widget.StreamPrinterView;

public class ChatTopicDialog extends DialogOverlay {

    public String topicText;
    public ImageView closeButton;
    public TextView emptyHintView;
    public StreamPrinterView printerView;

    public ChatTopicDialog(Context context) {
        this(context, null);
    }

    public ChatTopicDialog(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ChatTopicDialog(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        setContentLayout(StringRes.topicDialog);

        getDialogContainer().setPadding(0, 0, 0, 0);

        ConstraintLayout.LayoutParams layoutParams = (ConstraintLayout.LayoutParams) getDialogContainer().getLayoutParams();

        // Same sizing as the original-text dialog: screen width less 40dp and screen height less
        // 170dp.
        layoutParams.width = GestureHelper.getScreenWidth(getContext()) - DeviceUtils.dpToPx(getContext(), 40.0F);
        layoutParams.height = GestureHelper.getScreenHeight(getContext()) - DeviceUtils.dpToPx(getContext(), 170.0F);

        hideButtons();

        closeButton = findViewById(ResourceIds.closeButton);
        emptyHintView = findViewById(ResourceIds.emptyHintView);
        printerView = findViewById(ResourceIds.topicPrinter);

        closeButton.setOnClickListener(this::onDismissClick);

        // topicText is null here, so the dialog starts with the hint shown until setTopic is
        // called.
        refreshContent();
    }

    private void onDismissClick(View view) {
        dismissWithAnimation();
    }

    /**
     * Returns this so it can be chained after construction.
     */
    public ChatTopicDialog setTopic(String content) {
        this.topicText = content;
        refreshContent();
        return this;
    }

    public final void refreshContent() {
        // Null and "" both count as empty; exactly one of the hint and the printer is visible
        // after each call.
        if (TextUtils.isEmpty(topicText)) {
            emptyHintView.setVisibility(View.VISIBLE);
            printerView.setVisibility(View.GONE);
            emptyHintView.setText("暂无建议，请前往采集信息");
        } else {
            emptyHintView.setVisibility(View.GONE);
            printerView.setVisibility(View.VISIBLE);
            printerView.setText(topicText);
        }
    }
}

/*
 * Shows a tip overlay from the analyzer tip layout, with no container padding and without the
 * overlay's own buttons; its close image dismisses it with the overlay's animation.
 */
package chat.dialog;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

import app.resources.ResourceIds;
import app.resources.StringRes;

import com.velsatro.widget.DialogOverlay;

public class ChatAnalyzerTipDialog extends DialogOverlay {
    public ChatAnalyzerTipDialog(Context context) {
        this(context, null);
    }

    public ChatAnalyzerTipDialog(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ChatAnalyzerTipDialog(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        setContentLayout(StringRes.analyzerTipDialog);

        getDialogContainer().setPadding(0, 0, 0, 0);

        // Hides the overlay's default buttons, since dismissal goes through the close image.
        hideButtons();


        ImageView closeButton = findViewById(ResourceIds.closeButton);

        closeButton.setOnClickListener(this::onDismissClick);
    }

    private void onDismissClick(View view) {
        dismissWithAnimation();
    }
}

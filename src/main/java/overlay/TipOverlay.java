package overlay;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

/**
 * A one-line tip above a view offering a text (the chat input's "paste what was copied"); a tap
 * hands the text to the callback and closes the tip.
 */
public class TipOverlay {

    public interface Callback {
        void onClick(String text);
    }

    private final String text;
    private final PopupWindow window;
    private Callback callback;

    public TipOverlay(Context context, String text) {
        this.text = text;
        TextView view = new TextView(context);
        view.setText(text);
        view.setMaxLines(1);
        view.setEllipsize(TextUtils.TruncateAt.END);
        view.setTextColor(Color.WHITE);
        view.setBackgroundColor(Color.parseColor("#333333"));
        int pad = (int) (10 * context.getResources().getDisplayMetrics().density);
        view.setPadding(pad, pad, pad, pad);
        window = new PopupWindow(view, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        view.setOnClickListener(v -> {
            window.dismiss();
            if (callback != null) {
                callback.onClick(this.text);
            }
        });
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        window.setOutsideTouchable(true);
    }

    public void setCallback(Callback callback) {
        this.callback = callback;
    }

    public void show(View anchor) {
        View content = window.getContentView();
        content.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
        window.showAsDropDown(anchor, 0, -anchor.getHeight() - content.getMeasuredHeight());
    }
}

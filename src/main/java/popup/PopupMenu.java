package popup;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import java.util.List;

import selection.SelectItem;

/**
 * A row of menu items (icon over title) shown just above an anchor view; a tap reports the item's
 * id and closes the menu.
 */
public class PopupMenu extends PopupWindow {

    public interface OnItemClickListener {
        void onItemClick(int id);
    }

    private final Context context;
    private final View anchor;
    private final LinearLayout row;
    private OnItemClickListener itemClickListener;

    public PopupMenu(Context context, View anchor) {
        super(context);
        this.context = context;
        this.anchor = anchor;
        row = new LinearLayout(context);
        row.setOrientation(LinearLayout.HORIZONTAL);
        row.setBackgroundColor(Color.parseColor("#333333"));
        setContentView(row);
        setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
        setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        setOutsideTouchable(true);
    }

    public void setItems(List<SelectItem> items) {
        row.removeAllViews();
        int padding = (int) (10 * context.getResources().getDisplayMetrics().density);
        for (SelectItem item : items) {
            TextView view = new TextView(context);
            view.setText(item.getTitle());
            view.setTextColor(Color.WHITE);
            view.setGravity(Gravity.CENTER);
            view.setPadding(padding, padding, padding, padding);
            if (item.getIcon() != 0) {
                view.setCompoundDrawablesWithIntrinsicBounds(0, item.getIcon(), 0, 0);
            }
            view.setOnClickListener(v -> {
                dismiss();
                if (itemClickListener != null) {
                    itemClickListener.onItemClick(item.getId());
                }
            });
            row.addView(view);
        }
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        itemClickListener = listener;
    }

    public void show() {
        row.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
        showAsDropDown(anchor, 0, -anchor.getHeight() - row.getMeasuredHeight());
    }
}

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

import com.velsatro.QuickAdapter;

import java.util.List;

/**
 * A drop-down list of menu rows (one ListItemModel each, showing its text) below an anchor view; a
 * tap closes the menu and reports the row's view and item.
 */
public class MenuPopup extends PopupWindow {

    public interface OnItemClickListener {
        void onItemClick(View view, QuickAdapter.ListItemModel item);
    }

    private final Context context;
    private final LinearLayout list;
    private OnItemClickListener itemClickListener;
    private int gravity = Gravity.START;

    public MenuPopup(Context context) {
        super(context);
        this.context = context;
        list = new LinearLayout(context);
        list.setOrientation(LinearLayout.VERTICAL);
        list.setBackgroundColor(Color.WHITE);
        setContentView(list);
        setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
        setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        setOutsideTouchable(true);
        setFocusable(true);
    }

    /** How the menu lines up with its anchor, e.g. Gravity.END puts their right edges together. */
    public void setGravity(int gravity) {
        this.gravity = gravity;
    }

    public void setItems(List<QuickAdapter.ListItemModel> items) {
        list.removeAllViews();
        int padding = (int) (12 * context.getResources().getDisplayMetrics().density);
        for (QuickAdapter.ListItemModel item : items) {
            TextView row = new TextView(context);
            row.setText(item.getText());
            row.setTextColor(Color.BLACK);
            row.setPadding(padding, padding, padding, padding);
            row.setOnClickListener(v -> {
                dismiss();
                if (itemClickListener != null) {
                    itemClickListener.onItemClick(v, item);
                }
            });
            list.addView(row, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        }
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        itemClickListener = listener;
    }

    public void show(View anchor) {
        showAsDropDown(anchor, 0, 0, gravity);
    }
}

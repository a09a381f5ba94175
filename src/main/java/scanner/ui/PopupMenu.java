package scanner.ui;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.velsatro.db.model.ScanPreference;

import java.util.ArrayList;
import java.util.List;

/**
 * The sheet that asks which app opens a scanned code: a title, one row per app (a tap reports
 * its position and whether "always" is ticked), and a name field with a button that reports the
 * typed name with the title instead of a choice. Shown at the bottom of the anchor's window, or
 * over other apps when there is no anchor (the quick panel).
 */
public class PopupMenu {

    public interface ChoiceListener {
        void onSelect(int pos, boolean sticky);

        void onConfirm(String labelName, String preference);
    }

    private final Context context;
    private final WindowManager windowManager;
    private ChoiceListener listener;
    private List<ScanPreference> preferences = new ArrayList<>();
    private String title = "";
    private View sheet;

    public PopupMenu(Context context) {
        this.context = context;
        windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
    }

    public void setListener(ChoiceListener listener) {
        this.listener = listener;
    }

    public void setData(List<ScanPreference> preferences, String title) {
        this.preferences = preferences != null ? preferences : new ArrayList<>();
        this.title = title != null ? title : "";
    }

    public void setData(String title, List<ScanPreference> preferences) {
        setData(preferences, title);
    }

    public List<ScanPreference> getPreferences() {
        return preferences;
    }

    public String getTitle() {
        return title;
    }

    public boolean isShowing() {
        return sheet != null;
    }

    public void show(View anchor) {
        dismiss();
        int pad = (int) (16 * context.getResources().getDisplayMetrics().density);
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setBackgroundColor(Color.WHITE);
        layout.setPadding(pad, pad, pad, pad);
        TextView titleView = new TextView(context);
        titleView.setText(title);
        titleView.setTextColor(Color.BLACK);
        layout.addView(titleView);
        CheckBox sticky = new CheckBox(context);
        sticky.setText("总是使用此应用");
        for (int i = 0; i < preferences.size(); i++) {
            final int pos = i;
            TextView row = new TextView(context);
            row.setText(preferences.get(i).app_name);
            row.setTextColor(Color.BLACK);
            row.setPadding(0, pad / 2, 0, pad / 2);
            row.setOnClickListener(v -> {
                if (listener != null) listener.onSelect(pos, sticky.isChecked());
            });
            layout.addView(row);
        }
        layout.addView(sticky);
        EditText name = new EditText(context);
        name.setHint("名称");
        layout.addView(name);
        TextView confirm = new TextView(context);
        confirm.setText("确定");
        confirm.setTextColor(Color.parseColor("#27C393"));
        confirm.setGravity(Gravity.CENTER);
        confirm.setPadding(0, pad / 2, 0, pad / 2);
        confirm.setOnClickListener(v -> {
            if (listener != null) listener.onConfirm(name.getText().toString(), title);
        });
        layout.addView(confirm);
        WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT,
                anchor != null ? WindowManager.LayoutParams.TYPE_APPLICATION_PANEL
                        : WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                0, PixelFormat.TRANSLUCENT);
        params.gravity = Gravity.BOTTOM;
        if (anchor != null) {
            params.token = anchor.getWindowToken();
        }
        windowManager.addView(layout, params);
        sheet = layout;
    }

    public void dismiss() {
        if (sheet != null) {
            windowManager.removeView(sheet);
            sheet = null;
        }
    }
}

package scanner.ui;

import android.accessibilityservice.AccessibilityService;
import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.velsatro.db.model.ScanPreference;

import java.util.ArrayList;
import java.util.List;

/**
 * The sheet that asks which app opens a scanned code: a row per app (ScanPreference), a box to
 * remember the choice and a cancel button. Its title is the scanned text the choice is for.
 */
public class PopupMenu {
    /** onSelect: the row chosen and whether to remember it; onConfirm: cancelled (rule id, function). */
    public interface ChoiceListener {
        void onSelect(int position, boolean sticky);

        void onConfirm(String ruleId, String preferenceName);
    }

    public Context context;
    public WindowManager windowManager;
    public LinearLayout sheet;
    public CheckBox rememberBox;
    public ChoiceListener listener;
    public String title;
    public List<ScanPreference> preferences = new ArrayList<>();

    public PopupMenu(Context context) {
        this.context = context;
        this.windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
    }

    public void setListener(ChoiceListener listener) {
        this.listener = listener;
    }

    public void setData(String title, List<ScanPreference> preferences) {
        this.title = title;
        this.preferences = preferences == null ? new ArrayList<>() : preferences;
    }

    public void setData(List<ScanPreference> preferences, String title) {
        setData(title, preferences);
    }

    public String getTitle() {
        return title;
    }

    public List<ScanPreference> getPreferences() {
        return preferences;
    }

    public boolean isShowing() {
        return sheet != null && sheet.isAttachedToWindow();
    }

    /** Shows the sheet at the bottom of the anchor's window, or as an overlay without an anchor. */
    public void show(View anchor) {
        dismiss();
        sheet = new LinearLayout(context);
        sheet.setOrientation(LinearLayout.VERTICAL);
        sheet.setBackgroundColor(Color.WHITE);
        int pad = (int) (16 * context.getResources().getDisplayMetrics().density);
        sheet.setPadding(pad, pad, pad, pad);
        TextView header = new TextView(context);
        header.setText("选择打开方式");
        header.setTextColor(Color.BLACK);
        header.setTextSize(18);
        sheet.addView(header);
        for (int i = 0; i < preferences.size(); i++) {
            int position = i;
            Button row = new Button(context);
            row.setText(preferences.get(i).getAppName());
            row.setOnClickListener(v -> {
                if (listener != null) {
                    listener.onSelect(position, rememberBox.isChecked());
                }
            });
            sheet.addView(row, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        }
        rememberBox = new CheckBox(context);
        rememberBox.setText("记住我的选择");
        sheet.addView(rememberBox);
        Button cancel = new Button(context);
        cancel.setText("取消");
        cancel.setOnClickListener(v -> onCancel());
        sheet.addView(cancel, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        WindowManager.LayoutParams params;
        if (anchor != null && anchor.getWindowToken() != null) {
            params = new WindowManager.LayoutParams(WindowManager.LayoutParams.TYPE_APPLICATION_PANEL);
            params.token = anchor.getWindowToken();
        } else if (context instanceof AccessibilityService) {
            params = new WindowManager.LayoutParams(WindowManager.LayoutParams.TYPE_ACCESSIBILITY_OVERLAY);
        } else if (context instanceof Activity) {
            params = new WindowManager.LayoutParams(WindowManager.LayoutParams.TYPE_APPLICATION);
        } else {
            params = new WindowManager.LayoutParams(WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY);
        }
        params.width = WindowManager.LayoutParams.MATCH_PARENT;
        params.height = WindowManager.LayoutParams.WRAP_CONTENT;
        params.gravity = Gravity.BOTTOM;
        params.format = PixelFormat.TRANSLUCENT;
        try {
            windowManager.addView(sheet, params);
        } catch (Exception e) {
            sheet = null;
        }
    }

    /** Cancelling reports the choice's rule and function (both read from the first app). */
    public final void onCancel() {
        if (listener != null) {
            ScanPreference first = preferences.isEmpty() ? null : preferences.get(0);
            listener.onConfirm(first == null ? "" : first.getRuleId(), first == null ? "" : first.getFunction());
        }
        dismiss();
    }

    public void dismiss() {
        if (sheet != null) {
            try {
                windowManager.removeView(sheet);
            } catch (Exception ignored) {
                // not attached
            }
            sheet = null;
        }
    }
}

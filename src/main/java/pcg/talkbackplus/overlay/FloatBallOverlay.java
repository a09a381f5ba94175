package pcg.talkbackplus.overlay;

import android.accessibilityservice.AccessibilityService;
import android.app.Activity;
import android.content.Context;
import android.graphics.PixelFormat;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.resources.ResourceIds;

/**
 * A small ball at the screen's right edge offering what a copied text can open (the copy
 * monitor's suggestion). A tap runs it and dismisses every ball; left alone it times out.
 */
public class FloatBallOverlay {
    public static final long TIMEOUT_MILLIS = 5000;

    public interface FloatBallListener {
        void onDismissAll();

        void onLeaveBy(FloatBallOverlay ball, String content);

        void onEnter(FloatBallOverlay ball, View view);

        void onClick(FloatBallOverlay ball);

        void onExit(FloatBallOverlay ball, View view);

        void onTimeout(FloatBallOverlay ball);
    }

    public final Context context;
    public final Handler handler = new Handler(Looper.getMainLooper());
    public FloatBallListener listener;
    public String text;
    public View view;
    public WindowManager.LayoutParams params;
    public boolean showing;

    public FloatBallOverlay(Context context) {
        this.context = context;
    }

    public Context getContext() {
        return context;
    }

    public void setFloatBallListener(FloatBallListener listener) {
        this.listener = listener;
    }

    public void setText(String text) {
        this.text = text;
    }

    public boolean isShowing() {
        return showing;
    }

    /** Builds the ball (its icon is ResourceIds.float_ball_icon) centred at y. */
    public View createFloatView(int y) {
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setGravity(Gravity.CENTER_HORIZONTAL);
        ImageView icon = new ImageView(context);
        icon.setId(ResourceIds.float_ball_icon);
        int size = (int) (48 * context.getResources().getDisplayMetrics().density);
        layout.addView(icon, new LinearLayout.LayoutParams(size, size));
        TextView label = new TextView(context);
        label.setText(text);
        layout.addView(label);
        layout.setOnClickListener(v -> click());
        view = layout;

        int type = context instanceof Activity ? WindowManager.LayoutParams.TYPE_APPLICATION
                : context instanceof AccessibilityService ? WindowManager.LayoutParams.TYPE_ACCESSIBILITY_OVERLAY
                : WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
        params = new WindowManager.LayoutParams(WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.WRAP_CONTENT, type,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT);
        params.gravity = Gravity.END | Gravity.TOP;
        params.y = Math.max(0, y - size / 2);
        return view;
    }

    public void show() {
        if (showing || view == null) return;
        ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).addView(view, params);
        showing = true;
        if (listener != null) listener.onEnter(this, view);
        handler.postDelayed(this::timeout, TIMEOUT_MILLIS);
    }

    public void click() {
        if (!showing) return;
        FloatBallListener l = listener;
        if (l != null) {
            l.onLeaveBy(this, "click");
            l.onClick(this);
        }
        dismiss();
        if (l != null) l.onDismissAll();
    }

    public void timeout() {
        if (!showing) return;
        if (listener != null) {
            listener.onLeaveBy(this, "timeout");
            listener.onTimeout(this);
        }
        dismiss();
    }

    public void dismiss() {
        if (!showing) return;
        showing = false;
        handler.removeCallbacksAndMessages(null);
        try {
            ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).removeView(view);
        } catch (Exception ignored) {
        }
        if (listener != null) listener.onExit(this, view);
    }
}

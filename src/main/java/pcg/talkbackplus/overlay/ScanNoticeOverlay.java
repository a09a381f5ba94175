package pcg.talkbackplus.overlay;

import android.accessibilityservice.AccessibilityService;
import android.content.Context;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;

import com.velsatro.scanner.R;

/**
 * The notice that a tap was held back because the app in front (or the input method) is set to
 * block taps (tap.AppWakeupChecker). It closes on a tap or after a few seconds; noticeShowing is 1
 * while one is on screen, so that only one shows at a time.
 */
public class ScanNoticeOverlay {
    public static final long SHOW_MS = 3000;
    public static volatile int noticeShowing = 0;

    public final Context context;
    public final WindowManager windowManager;
    public final Handler handler = new Handler(Looper.getMainLooper());
    public TextView view;

    public ScanNoticeOverlay(Context context) {
        this.context = context;
        this.windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
    }

    /** times: how often a tap was held back today; pkg, app, scene: where and why. */
    public void show(int times, String pkg, String app, String scene) {
        if (view != null) {
            return;
        }
        view = new TextView(context);
        view.setText(context.getString(R.string.scan_notice_blocked, app, scene));
        view.setTextColor(Color.WHITE);
        view.setBackgroundColor(0xCC333333);
        view.setGravity(Gravity.CENTER);
        view.setPadding(32, 24, 32, 24);
        view.setOnClickListener(v -> dismiss());
        WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT,
                context instanceof AccessibilityService ? WindowManager.LayoutParams.TYPE_ACCESSIBILITY_OVERLAY
                        : WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT);
        params.gravity = Gravity.TOP;
        try {
            windowManager.addView(view, params);
            noticeShowing = 1;
            handler.postDelayed(this::dismiss, SHOW_MS);
        } catch (RuntimeException e) {
            view = null;
        }
    }

    public void dismiss() {
        if (view != null) {
            windowManager.removeView(view);
            view = null;
            noticeShowing = 0;
        }
    }
}

package app.overlay;

import android.content.Context;
import android.graphics.PixelFormat;
import android.view.View;
import android.view.WindowManager;

/**
 * A one-pixel focusable overlay window: the app may read the clipboard only while it has focus, so
 * the task runs after the window has been shown for a while, and the window goes away after it.
 */
public class DelayedOverlayView extends View {
    private final WindowManager windowManager;

    public DelayedOverlayView(Context context) {
        super(context);
        windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
    }

    /** Shows the window, runs the task after delayMillis and removes the window keepMillis later. */
    public void show(Runnable task, long delayMillis, long keepMillis) {
        WindowManager.LayoutParams params = new WindowManager.LayoutParams(1, 1,
                WindowManager.LayoutParams.TYPE_ACCESSIBILITY_OVERLAY, 0, PixelFormat.TRANSLUCENT);
        try {
            windowManager.addView(this, params);
        } catch (Exception e) {
            task.run();
            return;
        }
        postDelayed(() -> {
            try {
                task.run();
            } finally {
                postDelayed(this::dismiss, keepMillis);
            }
        }, delayMillis);
    }

    public void dismiss() {
        try {
            windowManager.removeView(this);
        } catch (Exception ignore) {
        }
    }
}

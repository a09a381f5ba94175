package app.overlay;

import android.content.Context;
import android.view.WindowManager;
import android.widget.FrameLayout;

/** An overlay window that shows a gesture's path while it plays; dismiss takes it away. */
public class PathOverlayLayout extends FrameLayout {
    public PathOverlayLayout(Context context) {
        super(context);
    }

    public void dismiss() {
        try {
            ((WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE)).removeView(this);
        } catch (Exception ignore) {
        }
    }
}

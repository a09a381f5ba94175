package pcg.talkbackplus.overlay;

import android.content.Context;
import android.view.ViewGroup;
import android.view.WindowManager;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.google.android.accessibility.talkback.databinding.OverlayPocketBinding;
import com.velsatro.base.overlay.BaseOverlay;
import com.velsatro.widget.SwipeUnlockView;

import app.resources.LayoutRes2;

/**
 * Pocket mode's lock: a window over the whole screen that takes the touches made in a pocket,
 * until the user slides its SwipeUnlockView to the end (which also keeps pocket mode off for the
 * time picked on the slider).
 */
public class PocketUnlockOverlay extends BaseOverlay {

    public interface UnlockPocketListener {
        void onUnlock(PocketUnlockOverlay overlay, long timeExit);
    }

    public OverlayPocketBinding binding;
    public SwipeUnlockView unlockView;
    public UnlockPocketListener unlockPocketListener;
    public boolean shown;

    public PocketUnlockOverlay(Context context) {
        super(context);
    }

    public void setUnlockPocketListener(UnlockPocketListener listener) {
        this.unlockPocketListener = listener;
    }

    public void show() {
        runInMainThread(() -> {
            if (shown) {
                return;
            }
            binding = new OverlayPocketBinding();
            binding.rootView = (ConstraintLayout) getLayoutInflater().inflate(LayoutRes2.overlay_pocket, null);
            unlockView = (SwipeUnlockView) binding.rootView.getChildAt(0);
            unlockView.setUnlockListener(view -> {
                if (unlockPocketListener != null) {
                    unlockPocketListener.onUnlock(this, System.currentTimeMillis());
                }
            });
            unlockView.activate();
            WindowManager.LayoutParams params = createDefaultLayoutParams();
            params.height = ViewGroup.LayoutParams.MATCH_PARENT;
            getWindowManager().addView(binding.getRoot(), params);
            shown = true;
        });
    }

    public void removeFromWindow() {
        runInMainThread(() -> {
            if (!shown) {
                return;
            }
            shown = false;
            getWindowManager().removeView(binding.getRoot());
            finish();
        });
    }
}

package scanner.ui;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.view.MotionEvent;
import android.view.View;

import app.resources.ResourceIds;

/**
 * Moves the quick panel: slides it in from the bottom (at the end the overlay loads its lists), lets
 * the user drag it down (released past a third of its height it closes) and gives the slide out for
 * the overlay's finish.
 */
public class QuickPanelWindow implements View.OnTouchListener {
    public Context context;
    public QuickPanelOverlay overlay;
    public View panel;
    public float downY;

    public QuickPanelWindow(Context context) {
        this.context = context;
    }

    public void attachOverlay(QuickPanelOverlay overlay) {
        this.overlay = overlay;
        this.panel = overlay.findViewById(ResourceIds.iv_panel);
        if (panel != null) {
            panel.setOnTouchListener(this);
        }
    }

    public void startEnterAnimation() {
        if (panel == null) {
            return;
        }
        panel.post(() -> {
            panel.setTranslationY(panel.getHeight());
            panel.animate().translationY(0).setDuration(250).withEndAction(overlay::onEnterAnimatorEnd).start();
        });
    }

    public Animator getOutAnimator() {
        if (panel == null) {
            return null;
        }
        return ObjectAnimator.ofFloat(panel, "translationY", panel.getTranslationY(), panel.getHeight()).setDuration(200);
    }

    /** After a rotation the panel is laid out anew at its resting place. */
    public void onRotationChange(int rotation) {
        if (panel != null) {
            panel.animate().cancel();
            panel.setTranslationY(0);
            panel.requestLayout();
        }
    }

    /** The recommendations changed size: the panel is measured again, still resting at the bottom. */
    public void updateRecommendView() {
        if (panel != null) {
            panel.requestLayout();
        }
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downY = event.getRawY();
                return true;
            case MotionEvent.ACTION_MOVE:
                v.setTranslationY(Math.max(0, event.getRawY() - downY));
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (v.getTranslationY() > v.getHeight() / 3f && overlay != null) {
                    overlay.finish("slide");
                } else {
                    v.animate().translationY(0).setDuration(150).start();
                }
                return true;
        }
        return false;
    }
}

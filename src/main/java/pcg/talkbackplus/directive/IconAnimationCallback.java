/*
 * Restarts the AnimatedVectorDrawable it was built with each time an animation ends, so the unlock
 * icon loops until DirectiveUnlockOverlay clears the drawable's callbacks.
 */
package pcg.talkbackplus.directive;

import android.graphics.drawable.Animatable2;
import android.graphics.drawable.AnimatedVectorDrawable;
import android.graphics.drawable.Drawable;

/**
 * 图标动画结束后, 重新播放动画
 */
public class IconAnimationCallback extends Animatable2.AnimationCallback {
    private final DirectiveUnlockOverlay overlay;
    private final AnimatedVectorDrawable animatedDrawable;

    public IconAnimationCallback(DirectiveUnlockOverlay overlay, AnimatedVectorDrawable animatedVectorDrawable) {
        this.overlay = overlay;
        this.animatedDrawable = animatedVectorDrawable;
    }

    @Override
    public void onAnimationEnd(Drawable drawable) {

        // Restarts the stored drawable, not the one passed in.
        animatedDrawable.start();
    }
}

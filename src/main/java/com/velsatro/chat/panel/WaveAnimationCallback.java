/*
 * Animation callback that restarts the given wave drawable each time it ends, so the drawable
 * keeps looping until its callbacks are cleared.
 */
package com.velsatro.chat.panel;

import android.graphics.drawable.Animatable2;
import android.graphics.drawable.AnimatedVectorDrawable;
import android.graphics.drawable.Drawable;

public class WaveAnimationCallback extends Animatable2.AnimationCallback {
    public final ChatInputTypeTabPanel panel;
    public final AnimatedVectorDrawable drawable;

    public WaveAnimationCallback(ChatInputTypeTabPanel chatInputTypeTabPanel, AnimatedVectorDrawable avd) {
        panel = chatInputTypeTabPanel;
        drawable = avd;
    }

    @Override
    public void onAnimationEnd(Drawable drawable) {
        // Restarts the stored drawable, not the argument.
        this.drawable.start();
    }
}

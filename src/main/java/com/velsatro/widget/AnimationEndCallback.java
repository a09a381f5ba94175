/*
 * Loops an animated vector drawable: once registered on it, each end of the animation starts the
 * same drawable again, so the animation repeats until its callbacks are cleared.
 */
package com.velsatro.widget;

import android.graphics.drawable.Animatable2;
import android.graphics.drawable.AnimatedVectorDrawable;
import android.graphics.drawable.Drawable;

public class AnimationEndCallback extends Animatable2.AnimationCallback {

    public final StreamPrinterView streamPrinterView;
    public final AnimatedVectorDrawable animatedVector;

    public AnimationEndCallback(StreamPrinterView view, AnimatedVectorDrawable drawable) {
        this.streamPrinterView = view;
        this.animatedVector = drawable;
    }

    @Override
    public void onAnimationEnd(Drawable drawable) {
        animatedVector.start();
    }
}

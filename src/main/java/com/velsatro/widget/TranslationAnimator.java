/*
 * Animates a weakly held view's translationX or translationY between two values, with a set
 * duration and an optional interpolator and listener. setTarget must be called before animate;
 * once the view has been collected, animate does nothing.
 */
package com.velsatro.widget;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.view.View;
import android.view.animation.Interpolator;

import java.lang.ref.WeakReference;

public class TranslationAnimator {
    public long duration = 200;
    public Context context;
    public WeakReference<View> targetRef;
    public Interpolator interpolator;

    public TranslationAnimator(Context context) {
        this.context = context;
    }

    /**
     * Returns null when the target is gone, which animate treats as nothing to do.
     */
    public final Animator createAnimator(int axis, float from, float to) {
        View target = targetRef.get();
        if (target == null) {
            return null;
        }
        // axis 1 animates horizontally, anything else vertically
        String property = axis == 1 ? "translationX" : "translationY";
        return ObjectAnimator.ofFloat(target, property, from, to);
    }

    public void setTarget(View view) {
        targetRef = new WeakReference<>(view);
    }

    /**
     * Int positions widen to floats, and each call starts a new, independent animator.
     */
    public void animate(int axis, int from, int to, Animator.AnimatorListener listener) {
        Animator animator = createAnimator(axis, from, to);
        if (animator == null) {
            return;
        }

        animator.setDuration(duration);

        if (interpolator != null) {
            animator.setInterpolator(interpolator);
        }

        if (listener != null) {
            animator.addListener(listener);
        }

        animator.start();
    }
}

/*
 * Pulses a ToastTipView's background from light to darker translucent black and back over two
 * seconds. The set restarts on each end while looping is true and the view is still reachable.
 * Only a weak reference to the view and the application context are kept.
 */
package scanner.ui;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.Color;

import java.lang.ref.WeakReference;

import pcg.talkbackplus.view.ToastTipView;

/**
 * 显示动画
 */
public class ToastTipAnimator {
    public WeakReference<ToastTipView> viewRef;
    public AnimatorSet animatorSet;
    public Context context;
    public boolean looping;

    public ToastTipAnimator(Context context) {
        // The application context is kept instead of the given one, so this object never holds an
        // Activity.
        this.context = context.getApplicationContext();
    }

    public void play(ToastTipView toastTipView) {
        viewRef = new WeakReference<>(toastTipView);
        // The alpha goes 0x33 to 0x99 to 0x33, that is about 20% to 60% to 20% black, over one
        // cycle.
        ObjectAnimator backgroundAnimator = ObjectAnimator.ofArgb(toastTipView, "backgroundColor",
                Color.argb(0x33, 0, 0, 0),
                Color.argb(0x99, 0, 0, 0),
                Color.argb(0x33, 0, 0, 0));

        animatorSet = new AnimatorSet();
        animatorSet.playTogether(backgroundAnimator);
        // The 2000 ms duration applies to the single child animator, so one full pulse takes two
        // seconds.
        animatorSet.setDuration(2000);
        animatorSet.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // Restarts the whole set for as long as looping is true and the view lives;
                // cancelling the set also ends it, so clear looping before cancelling.
                if (looping && viewRef.get() != null) animatorSet.start();
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });
        // looping is set before start so that the first end already triggers the restart.
        looping = true;
        animatorSet.start();
    }
}

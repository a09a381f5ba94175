/*
 * Loads an AnimatorSet for one view and loops it: each time the set ends while running is true,
 * the end listener starts it again. loadAnimator must come before start(), which does nothing
 * without a set or once the view has been collected. A callback can stop an iteration's restart by
 * returning true from onAnimationEnd. stop() breaks the loop.
 */
package scanner.ui;

import android.animation.Animator;
import android.animation.AnimatorInflater;
import android.animation.AnimatorSet;
import android.content.Context;
import android.view.View;

import app.resources.DrawableRes2;

import java.lang.ref.WeakReference;

public class AnimatorController {
	public Context context;
	public AnimatorSet animatorSet;
	public WeakReference < View > targetRef;
	public boolean running;


	public AnimatorController(Context context) {
		this.context = context;
	}

	public AnimationCallback callback;

	public void setAnimationCallback(AnimationCallback callback) {
		this.callback = callback;
	}

	/**
	 * 加载动画
	 * @param target 动画目标
	 * @param animResId 动画资源 id，为 0 时使用默认动画
	 */
	public void loadAnimator(View target, int animResId) {
		// Only a weak reference is kept, so the controller does not keep the view alive; start()
		// checks it before running.
		targetRef = new WeakReference <> (target);
		// A resource id of 0 selects DrawableRes2.default_animator. The inflated animator must be
		// an AnimatorSet or this cast throws ClassCastException.
		animatorSet = (AnimatorSet) AnimatorInflater.loadAnimator(context,
					(animResId == 0) ? DrawableRes2.default_animator : animResId);
		animatorSet.setTarget(target);
		animatorSet.addListener(new Animator.AnimatorListener() {
				@Override
				public void onAnimationStart(Animator animation) {
					if (callback != null) callback.onAnimationStart(animation);
				}

				@Override
				public void onAnimationEnd(Animator animation) {
					// A true result from the callback skips the restart for this end, even while
					// running is still true.
					if (callback != null && callback.onAnimationEnd(animation)) return;
					if (running) animatorSet.start();
				}

				@Override
				public void onAnimationCancel(Animator animation) {
				}

				@Override
				public void onAnimationRepeat(Animator animation) {
				}
			});
	}

	public void start() {
		if (animatorSet != null) {
			if (targetRef.get() != null) {
				running = true;
				animatorSet.start();
			}
		}
	}

	public void stop() {
		// running is cleared before cancel because cancelling also fires onAnimationEnd, which
		// would otherwise start the set again.
		running = false;
		if (animatorSet != null) animatorSet.cancel();
	}

	public interface AnimationCallback {
		public boolean onAnimationEnd(Animator animator);

		public boolean onAnimationStart(Animator animator);
	}
}

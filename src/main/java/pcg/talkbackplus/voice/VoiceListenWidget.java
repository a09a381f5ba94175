/*
 * Shows a looping listening animation as the background of this frame while a voice session runs
 * and passes the VoiceServiceController callbacks on to a listener set from outside.
 * startListening checks that StereoVoiceService exists and is available, recreates the controller
 * if detaching dropped it, starts the animation, binds the service and hands the service's last
 * text to the listener. An error or finish from the controller stops the animation; stopListening
 * unbinds, and detaching from the window releases the controller.
 */
package pcg.talkbackplus.voice;

import android.content.Context;
import android.graphics.drawable.Animatable2;
import android.graphics.drawable.AnimatedVectorDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.content.res.AppCompatResources;

import app.resources.ColorRes;
import app.resources.IdRes2;

import app.accessibility3.VoiceServiceController;

import pcg.talkbackplus.TalkbackplusApplication;

public class VoiceListenWidget extends FrameLayout implements View.OnAttachStateChangeListener {
    public final String tag = "VoiceListenWidget";
    /**
     * May be null; each relay below checks it first.
     */
    public VoiceServiceController.VoiceCallback listener;
    public volatile VoiceServiceController recognizer;
    public AnimatedVectorDrawable listeningAnimation;
    /**
     * Kept as a field so startListening can give a recreated controller the same callback.
     */
    private VoiceServiceController.VoiceCallback recognizerCallback;

    public VoiceListenWidget(@NonNull Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public VoiceListenWidget(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        this(context, attrs, defStyleAttr, 0);
    }

    public VoiceListenWidget(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        addOnAttachStateChangeListener(this);
        // The tint is applied only when the drawable loads.
        listeningAnimation = (AnimatedVectorDrawable) AppCompatResources.getDrawable(getContext(), IdRes2.voiceListenAnimation);
        if (listeningAnimation != null) {
            listeningAnimation.setTint(context.getColor(ColorRes.voiceListenTint));
        }

        // Created here but not bound until startListening is called.
        recognizer = new VoiceServiceController(context);
        recognizer.setCallback(recognizerCallback = new VoiceServiceController.VoiceCallback() {
            @Override
            public void onError(int error, String errorDesc) {
                if (listener != null) {
                    listener.onError(error, errorDesc);
                }
                // An error ends the visible session just like onFinish.
                stopAnimation();
            }

            @Override
            public void onStart() {
                if (listener != null) {
                    listener.onStart();
                }
            }

            @Override
            public void onText(String text) {
                new StringBuilder().append("voice: ").append(text);
                if (listener != null) {
                    listener.onText(text);
                }
            }

            @Override
            public void onFinish() {
                if (listener != null) {
                    listener.onFinish();
                }
                stopAnimation();
            }
        });
    }

    private void release() {
        stopAnimation();
        if (recognizer != null) {
            recognizer.unbindVoiceService();
        }
        recognizer = null;
    }

    public void startListening() {
        // When the service is missing or unavailable this returns with no callback, so the
        // listener hears nothing and no animation shows.
        if (StereoVoiceService.getInstance() == null || !StereoVoiceService.getInstance().isAvailable()) {
            return;
        }
        if (recognizer == null) {
            recognizer = new VoiceServiceController(getContext());
            recognizer.setCallback(recognizerCallback);
        }
        // The animation starts before the bind, so it is already showing when the service begins.
        startAnimation();
        recognizer.bindVoiceService();
        if (TalkbackplusApplication.getMainComponentApi() != null) {
            TalkbackplusApplication.getMainComponentApi().notifyVoiceInputStarted();
        }
        // This text goes straight to the listener rather than through the controller callback.
        String text = StereoVoiceService.getInstance().getLastText();
        if (listener != null) {
            listener.onText(text);
        }
    }

    public final void startAnimation() {
        // The guard keeps a second restart callback from being registered while the loop runs.
        if (listeningAnimation.isRunning()) {
            return;
        }
        setBackground(listeningAnimation);
        // Restart on every end so the animation loops while listening
        listeningAnimation.registerAnimationCallback(new Animatable2.AnimationCallback() {
            @Override
            public void onAnimationEnd(Drawable drawable) {
                listeningAnimation.start();
            }
        });
        listeningAnimation.start();
    }

    public final void stopAnimation() {
        if (listeningAnimation.isRunning()) {
            listeningAnimation.stop();
            // Clearing the callbacks removes the restart hook, so the loop does not begin again
            // after the stop.
            listeningAnimation.clearAnimationCallbacks();
            setBackground(null);
        }
    }

    /**
     * Unlike release, keeps the controller so startListening can bind again.
     */
    public void stopListening() {
        stopAnimation();
        if (recognizer != null) {
            recognizer.unbindVoiceService();
        }
    }

    /**
     * Replaces any earlier listener; passing null silences the relays.
     */
    public void setVoiceListener(VoiceServiceController.VoiceCallback listener) {
        this.listener = listener;
    }

    @Override
    public void onViewAttachedToWindow(@NonNull View v) {
    }

    @Override
    public void onViewDetachedFromWindow(@NonNull View v) {
        // Release is posted so it runs after the detach pass finishes; afterwards the controller
        // is null until startListening creates it again.
        v.post(() -> release());
    }
}

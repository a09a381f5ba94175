/*
 * Shows a small icon overlay whose position, size and image come from the unlock style in the
 * directive config, and listens for voice while it is on screen. show() builds the view, adds it
 * to the window manager, schedules an auto-close and publishes the instance through a weak static
 * reference so the static stopVoice helpers can find it. Recognized text, or notifyOpenVoice(),
 * goes through voiceCallback, which closes the overlay and dispatches a directive tagged
 * unlock_voice. close() records a reason, finish() stops the icon animation and removes the
 * window, and onFinish() stops voice unless the reason was a voice selection.
 */
package pcg.talkbackplus.directive;

import android.content.Context;
import android.graphics.drawable.AnimatedVectorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.WindowManager;

import androidx.appcompat.content.res.AppCompatResources;

import app.resources.DrawableRes2;

import com.google.android.accessibility.talkback.databinding.OverlayDirectiveUnlockBinding;
import com.velsatro.model.ActionKey;
import com.velsatro.service.DirectiveConfigService;

import java.lang.ref.WeakReference;
import java.util.function.BiConsumer;

import app.util.DeviceUtils;

import pcg.talkbackplus.AssistantService;
import pcg.talkbackplus.TalkbackplusApplication;
import com.velsatro.base.overlay.BaseOverlay;

import app.accessibility3.VoiceServiceController;

public class DirectiveUnlockOverlay extends BaseOverlay {

    /**
     * Weak so the static lookup never keeps a closed overlay alive; set in show() and cleared in
     * onFinish().
     */
    public static WeakReference<DirectiveUnlockOverlay> currentInstance;

    public Handler handler;
    public OverlayDirectiveUnlockBinding binding;
    public WindowManager.LayoutParams layoutParams;
    public DirectiveConfigService.UnlockConfig unlockConfig;
    public DirectiveConfigService configService;
    /**
     * Held in a field so onFinish() removes the same Runnable that show() posted; a new method
     * reference would not match in removeCallbacks.
     */
    public Runnable autoCloseTask = this::autoClose;
    public String unlockStyle;
    // 0 为默认样式, 1 和 2 为带动画图标的样式
    public int style = 0;
    /**
     * Guards show() and finish() so each does its work once per showing, even if close() is
     * reached from several paths.
     */
    public boolean shown;
    public BiConsumer<String, String> voiceCallback = this::onDirectiveSelected;
    /**
     * Read by onFinish() to decide whether voice keeps running after the overlay goes away.
     */
    public String closeReason;

    public DirectiveUnlockOverlay(Context context) {
        super(context);
        configService = new DirectiveConfigService(getContext());
        // Main-looper handler: voice callbacks are posted through it so the overlay is closed on
        // the main thread.
        handler = new Handler(Looper.getMainLooper());
    }

    private void autoClose() {
        close("auto_close");
    }

    private void onDirectiveSelected(String directiveType, String initText) {
        // 移除语音回调
        AssistantService.getInstance().getScreenMonitor().setCallback(null);
        // The directive type doubles as the close reason, so for voice_input and notify_open_voice
        // onFinish() leaves voice running for the dispatched directive.
        close(directiveType);

        Bundle bundle = new Bundle();
        if ("voice_input".equals(directiveType)
                || "notify_open_voice".equals(directiveType)) {
            bundle.putString("init_text", initText);

            bundle.putBoolean("from_unlock_screen_input", true);
        }
        // Dispatch is skipped only when the top activity is known and contains AiChatActivity; the
        // overlay is closed in every case.
        if (TalkbackplusApplication.getAccComponentApi() == null || TalkbackplusApplication.getAccComponentApi().getTopActivity() == null || !TalkbackplusApplication.getAccComponentApi().getTopActivity().contains("AiChatActivity")){
            TalkbackplusApplication.getInstance().getDirectiveManager().dispatchDirective(getContext(), getVoiceSourceTag(), 1, bundle);
        }
    }

    public static DirectiveUnlockOverlay getCurrentInstance() {
        return currentInstance != null ? currentInstance.get() : null;
    }

    public void notifyOpenVoice() {
        voiceCallback.accept("notify_open_voice", "");
    }


    public static void postStopVoiceForStyle(int style) {
        TalkbackplusApplication.getInstance().postToMain(() -> stopVoiceForStyle(style));
    }

    public static void stopVoiceForStyle(int style) {
        DirectiveUnlockOverlay instance = getCurrentInstance();
        if (instance != null && instance.shown) {
            // Style 0 is the default icon; only the animated styles 1 and 2 stop voice here, and
            // only while an overlay is shown.
            if (style != 0 && AssistantService.getInstance() != null) {
                if (AssistantService.getInstance() == null || AssistantService.getInstance().getScreenMonitor() == null) {
                    return;
                }
                AssistantService.getInstance().getScreenMonitor().stopVoice();
            }
        }
    }

    public static void postStopVoice() {
        TalkbackplusApplication.getInstance().postToMain(DirectiveUnlockOverlay::stopVoice);
    }

    public static void stopVoice() {
        DirectiveUnlockOverlay instance = getCurrentInstance();
        if (instance != null && instance.shown) {
            if (AssistantService.getInstance() == null || AssistantService.getInstance().getScreenMonitor() == null) {
                return;
            }
            AssistantService.getInstance().getScreenMonitor().stopVoice();
        }
    }

    @Override
    public void finish() {
        // Makes repeat calls harmless: finish() runs once per show().
        if (!shown) {
            return;
        }

        shown = false;
        // The animation stop is posted to the image view's queue, while the window is removed
        // right away on the next line.
        stopIconAnimationAsync();
        removeIconView();
        super.finish();
    }

    public final void stopIconAnimationAsync() {
        if (binding == null) {
            return;
        }

        binding.image.post(this::stopIconAnimation);
    }

    public final void removeIconView() {
        try {
            if (binding != null) {
                getWindowManager().removeView(binding.getRoot());
            }
        } catch (Exception ignored) {
        }
    }

    public final void initView() {

        // Config is read first because the style and the show time both come from it; layoutParams
        // must exist before applyIconLayoutForStyle() writes into it.
        unlockConfig = configService.getUnlockConfig();

        binding = OverlayDirectiveUnlockBinding.inflate(getLayoutInflater());
        layoutParams = createDefaultLayoutParams();
        unlockStyle = unlockConfig.getUnlockStyle();
        setStyleFromConfig(ActionKey.parse(unlockStyle));
        applyIconLayoutForStyle();
        // Voice starts during initView(), so it is already listening before the view is added to
        // the window.
        initVoiceInput();
    }

    public final void initVoiceInput() {
        if (!isVoiceValid()) {
            return;
        }

        // The trigger is started with the unlock_voice tag before the callback is installed.
        AssistantService.getInstance().getScreenMonitor().startTrigger(getVoiceSourceTag());
        AssistantService.getInstance().getScreenMonitor().setCallback(new VoiceServiceController.VoiceCallback() {
            @Override
            public void onStart() {

            }

            @Override
            public void onText(String text) {
                // Empty recognizer text is ignored so it cannot close the overlay or dispatch a
                // directive.
                if (TextUtils.isEmpty(text)) {
                    return;
                }
                handler.post(() -> voiceCallback.accept("voice_input", text));
            }

            @Override
            public void onFinish() {
                // Voice ending closes with reason voice_finished, which makes onFinish() stop
                // voice as well.
                handler.post(this::onVoiceFinished);
            }

            private void onVoiceFinished() {
                DirectiveUnlockOverlay.this.close("voice_finished");
            }
        });
    }

    /**
     * Voice needs the service enabled, a live service instance with a screen monitor, and the
     * monitor's permission to start; any failure skips voice.
     */
    public boolean isVoiceValid() {
        if (!AssistantService.isServiceEnabled(getContext())) {
            return false;
        }

        if (AssistantService.getInstance() == null || AssistantService.getInstance().getScreenMonitor() == null) {
            return false;
        }

        if (!AssistantService.getInstance().getScreenMonitor().canStartVoice()) {
            return false;
        }

        return true;
    }

    @Override
    public void onFinish() {
        super.onFinish();
        // Cancels a pending auto-close so it cannot fire for an overlay that has already finished.
        handler.removeCallbacks(autoCloseTask);
        // For example auto_close or voice_finished stop voice here, while voice_input keeps it for
        // the directive just dispatched.
        if (!"voice_input".equals(closeReason) && !"notify_open_voice".equals(closeReason)) {
            if (AssistantService.getInstance() != null && AssistantService.getInstance().getScreenMonitor() != null) {
                AssistantService.getInstance().getScreenMonitor().stopVoice();
            }
        }
        currentInstance = null;
    }

    public void show() {
        if (shown) {
            return;
        }

        shown = true;
        initView();
        if (binding != null) {
            getWindowManager().addView(binding.getRoot(), layoutParams);
        }
        // The show time is floored at one second: a configured 300 ms gives 1000 ms, 5000 ms stays
        // 5000 ms.
        handler.postDelayed(autoCloseTask, Math.max(unlockConfig.getShowTime(), 1000L));
        currentInstance = new WeakReference<>(this);
        // Runs after the view is added; styles 1 and 2 swap the static image set in
        // applyIconLayout() for a looping animation, style 0 keeps it.
        setIconForStyle();
    }

    public void close(String reason) {

        this.closeReason = reason;
        finish();
    }

    public final String getVoiceSourceTag() {
        return "unlock_voice";
    }

    public void setStyleFromConfig(ActionKey unlockActionKey) {
        if (unlockActionKey == null) {
            style = 0;
            return;
        }
        // Action ids 11, 12 and 13 select styles 0, 1 and 2; a null key or any other id falls back
        // to 0.
        if (unlockActionKey.matchesActionId(11L)) {
            style = 0;
        } else if (unlockActionKey.matchesActionId(12L)) {
            style = 1;
        } else if (unlockActionKey.matchesActionId(13L)) {
            style = 2;
        } else {
            style = 0;
        }

    }

    public final void applyIconLayoutForStyle() {
        if (style == 0) {
            // Arguments are y, x, width, height in dp; style 0 puts a 6x6 dp icon at x 24 dp, y 34
            // dp.
            applyIconLayout(34, 24, 6, 6, DrawableRes2.unlockIconDefault);
        } else if (style == 1) {
            applyIconLayout(31, 22, 20, 10, DrawableRes2.unlockIconNotification);
        } else if (style == 2) {
            applyIconLayout(32, 25, 10, 10, DrawableRes2.unlockIconWave);
        } else {
            applyIconLayout(34, 24, 6, 6, DrawableRes2.unlockIconDefault);
        }
    }

    public final void applyIconLayout(int y, int x, int width, int height, int imageRes) {
        // Values are converted from dp to pixels so the icon keeps its size across screen
        // densities.
        layoutParams.y = DeviceUtils.dpToPx(getContext(), y);
        layoutParams.x = DeviceUtils.dpToPx(getContext(), x);
        layoutParams.width = DeviceUtils.dpToPx(getContext(), width);
        layoutParams.height = DeviceUtils.dpToPx(getContext(), height);
        binding.image.setImageResource(imageRes);
    }

    public final void setIconForStyle() {
        if (style == 1) {
            setIconDrawable((AnimatedVectorDrawable) AppCompatResources.getDrawable(getContext(), DrawableRes2.unlockAnimNotification));
        } else if (style == 2) {
            setIconDrawable((AnimatedVectorDrawable) AppCompatResources.getDrawable(getContext(), DrawableRes2.unlockAnimWave));
        }
    }

    public final void setIconDrawable(AnimatedVectorDrawable drawable) {
        binding.image.setImageDrawable(drawable);
        // Posted so the animation starts only after the new drawable is attached to the view.
        binding.image.post(this::startIconAnimation);
    }

    private void startIconAnimation() {
        Drawable drawable = binding.image.getDrawable();
        if (!(drawable instanceof AnimatedVectorDrawable)) {
            return;
        }
        AnimatedVectorDrawable animated = (AnimatedVectorDrawable) drawable;
        // A running animation already has its restart callback; registering again would add a
        // second one.
        if (animated.isRunning()) {
            return;
        }
        // The callback restarts the drawable each time it ends, so the icon loops until
        // stopIconAnimation() clears the callbacks.
        animated.registerAnimationCallback(new IconAnimationCallback(this, animated));
        animated.start();
    }

    private void stopIconAnimation() {
        Drawable drawable = binding.image.getDrawable();
        if (!(drawable instanceof AnimatedVectorDrawable)) {
            return;
        }
        AnimatedVectorDrawable animated = (AnimatedVectorDrawable) drawable;
        // Callbacks are cleared before stopping so the restart callback can no longer start the
        // animation again.
        animated.clearAnimationCallbacks();
        animated.stop();
    }

    public boolean isShown() {
        return shown;
    }
}

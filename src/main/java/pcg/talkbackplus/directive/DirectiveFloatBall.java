/*
 * A draggable floating ball overlay that sends a configured directive when it is tapped. show
 * inflates and positions the view through initView, adds it to the window, publishes a weak static
 * instance and registers a playback listener. That listener hides the ball when a playback list is
 * ready and shows it again on error. The touch listener records the start position on down, drags
 * within clamped bounds on move, and on up snaps the ball to a side edge, sending the click action
 * if the touch still counts as a tap. finish removes the view, and onFinish keeps the position in
 * static fields only when the close reason was "screen_off", so the next show restores it.
 */
package pcg.talkbackplus.directive;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.util.DisplayMetrics;
import android.util.Size;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

import com.google.android.accessibility.talkback.databinding.OverlayDirectiveFloatBallBinding;
import com.velsatro.model.ActionKey;
import com.velsatro.rpa.model.ShortcutLog;
import com.velsatro.service.DirectiveConfigService;

import java.lang.ref.WeakReference;
import java.util.List;

import app.automation.AutomationTask;

import app.automation.PlaybackController;

import app.util.DeviceUtils;

import pcg.talkbackplus.AssistantService;
import pcg.talkbackplus.FeedbackInfo;

import app.accessibility3.LaunchManager;

import com.velsatro.base.overlay.BaseOverlay;

import app.accessibility.StringUtils;

public class DirectiveFloatBall extends BaseOverlay {
    /**
     * Set in show and cleared in onFinish; being weak, it does not keep a finished overlay alive.
     */
    public static WeakReference<DirectiveFloatBall> instance;
    /**
     * Layout position captured on ACTION_DOWN, used by dragBall as the base for finger
     * displacement.
     */
    public int startX, startY;
    public int dragThresholdX = 10;
    public int dragThresholdY = 10;
    /**
     * True when gravity is TOP|LEFT, so layoutParams.x counts from the left edge; otherwise x
     * counts from the right edge.
     */
    public boolean onLeftSide;
    public WindowManager.LayoutParams layoutParams;
    public DirectiveConfigService configService;

    public String directive;
    public Bundle extras;
    public OverlayDirectiveFloatBallBinding binding;
    public Rect bounds;
    public Size ballSize;
    public int edgeMargin;
    public boolean shown;
    public String closeReason;
    public Handler mainHandler;
    public DirectiveConfigService.FloatBallConfig floatBallConfig;
    /**
     * Static so they outlive one instance; a savedY of zero or less means no saved position.
     */
    public static int savedY;
    public static int savedGravity;
    public final int minDistance = 10;
    public final long vibrateDuration = 50L;
    public Vibrator vibrator;

    /**
     * Both callbacks post to mainHandler, so view changes run on the main looper whatever thread
     * delivers them.
     */
    public PlaybackController.PlaybackListener stateListener =
            new PlaybackController.PlaybackListener() {
        @Override
        public void onListReady(List<AutomationTask> playbackList) {
            mainHandler.post(() -> hideBall());
        }

        @Override
        public void onError(int errorCode, String prompt, List<ShortcutLog.AutomationInfo> infos) {
            mainHandler.post(() -> showBall());
        }

        private void hideBall() {
            // Does nothing after finish or before show, when the view is not in the window.
            if (!isShown()) {
                return;
            }
            // The overlay is set pass-through with true while hidden and back to false in
            // showBall.
            setOverlayThrough(binding.getRoot(), true);
            binding.getRoot().setVisibility(View.GONE);
        }

        private void showBall() {
            if (!isShown()) {
                return;
            }
            setOverlayThrough(binding.getRoot(), false);
            binding.getRoot().setVisibility(View.VISIBLE);
        }
    };

    public static DirectiveFloatBall getInstance() {
        return instance != null ? instance.get() : null;
    }

    /**
     * The reason is read in onFinish to decide whether the current position is kept for the next
     * show.
     */
    public void finishWithReason(String reason) {
        this.closeReason = reason;
        finish();
    }

    public final void onBallClick() {
    }

    /**
     * Parses the stored directive into an ActionKey. An assistant action with id 2 is handed to a
     * visible unlock overlay instead of being launched; any other case goes to
     * LaunchManager.handleShortcut with vibration feedback and the entry name. Id 3 also asks for
     * voice with text input. The directive is cleared at the end, so a stale value is never resent
     * on the next touch.
     */
    public final void sendDirective() {
        if (StringUtils.isEmpty(directive)) {
            return;
        }

        LaunchManager launchManager = new LaunchManager(getContext());
        ActionKey actionKey = ActionKey.parse(directive);
        boolean consumed = false;

        if (actionKey != null
                && actionKey.getActionType() == ActionKey.ACTION_TYPE_ASSISTANT
                && actionKey.matchesActionId(2L)) {
            DirectiveUnlockOverlay overlay = DirectiveUnlockOverlay.getCurrentInstance();
            if (overlay != null && overlay.isShown()) {
                overlay.notifyOpenVoice();
                consumed = true;
            }
        }

        if (!consumed) {
            FeedbackInfo feedbackInfo = new FeedbackInfo();
            // A single 200 ms vibration at amplitude 150 on the 1 to 255 scale.
            feedbackInfo.setVibrationEffect(VibrationEffect.createOneShot(200, 150));
            Bundle shortcutExtras = new Bundle();
            shortcutExtras.putString("entry_name", getEntryName());
            if (actionKey != null
                    && actionKey.getActionType() == ActionKey.ACTION_TYPE_ASSISTANT
                    && actionKey.matchesActionId(3L)) {
                shortcutExtras.putBoolean("open_voice_with_text_input", true);
            }
            launchManager.handleShortcut(getContext(), null, actionKey, shortcutExtras, feedbackInfo);
        }

        directive = "";
    }

    public final String getEntryName() {
        return "directive_float_ball";
    }

    public boolean isShown() {
        return shown;
    }

    /**
     * Runs on finger up. The ball's centre, layoutParams.x plus half the root width, is compared
     * with half the screen width in the current gravity's coordinates. When past the middle,
     * gravity flips to the other side. x is then set so the root overhangs the edge by half its
     * padding around the image. Example: root 160, image 120 gives x = -20. Exceptions are
     * swallowed and the ball stays where it is.
     */
    public final void adjustPosition() {
        try {
            binding.ballView.setScaleX(1);
            binding.ballView.setScaleY(1);

            DisplayMetrics metrics = new DisplayMetrics();
            WindowManager wm = getWindowManager();
            wm.getDefaultDisplay().getRealMetrics(metrics);

            if (layoutParams.x + binding.getRoot().getWidth() / 2 > metrics.widthPixels / 2) {
                if (onLeftSide) {
                    layoutParams.gravity = Gravity.TOP | Gravity.RIGHT;
                    onLeftSide = false;
                } else {
                    layoutParams.gravity = Gravity.TOP | Gravity.LEFT;
                    onLeftSide = true;
                }
            }

            layoutParams.x = -((binding.getRoot().getWidth() - binding.image.getWidth()) / 2);

            wm.updateViewLayout(binding.getRoot(), layoutParams);
        } catch (Exception ignored) {
        }
    }

    /**
     * The new position is the layout position at down plus the finger's displacement since down,
     * not a sum of increments, so rounding does not accumulate. On the right side x grows
     * leftward, so the horizontal displacement is subtracted. Example: startX -30, down raw 100,
     * now 160: left side gives 30, right side gives -90, then clamped to bounds.left.
     */
    public final void dragBall(float startX, float startY, float moveX, float moveY) {
        try {
            float newX = this.startX + moveX - startX;
            if (!onLeftSide) {
                newX = this.startX - moveX + startX;
            }
            if (newX < bounds.left) {
                newX = (float) bounds.left;
            } else if (newX > bounds.right) {
                newX = (float) bounds.right;
            }

            float newY = this.startY + moveY - startY;
            if (newY < bounds.top) {
                newY = (float) bounds.top;
            } else if (newY > bounds.bottom) {
                newY = (float) bounds.bottom;
            }

            layoutParams.x = (int) newX;
            layoutParams.y = (int) newY;
            WindowManager wm = getWindowManager();
            wm.updateViewLayout(binding.getRoot(), layoutParams);
        } catch (Exception ignored) {
        }
    }

    /**
     * Errors are ignored, for example when the view was never added or was already removed.
     */
    public final void removeBallView() {
        try {
            if (binding != null) {
                WindowManager wm = getWindowManager();
                wm.removeView(binding.getRoot());
            }
        } catch (Exception ignored) {
        }
    }

    public DirectiveFloatBall(Context context) {
        super(context);
        this.configService = new DirectiveConfigService(getContext());
        this.mainHandler = new Handler(Looper.getMainLooper());
        this.vibrator = (Vibrator) getContext().getSystemService(Context.VIBRATOR_SERVICE);
    }

    public void setExtras(Bundle extras) {
        this.extras = extras;
    }

    /**
     * The shown guard makes repeated finish calls no-ops.
     */
    @Override
    public void finish() {
        if (!shown) {
            return;
        }
        shown = false;
        removeBallView();
        super.finish();
    }

    /**
     * Sizes a 62 dp ball with an 11 dp margin. The bounds let the ball go up to half its size past
     * each screen edge. A positive savedY restores the saved y and gravity; otherwise y is half
     * the screen height minus 62 dp with left gravity. Example: height 2400 px at density 3 gives
     * 1200 - 186 = 1014. If reading metrics fails, y stays 300 dp and bounds stay unset.
     */
    public final void initView() {
        this.floatBallConfig = this.configService.getFloatBallConfig();
        this.ballSize = new Size(DeviceUtils.dpToPx(getContext(), 62), DeviceUtils.dpToPx(getContext(), 62));
        this.edgeMargin = DeviceUtils.dpToPx(getContext(), 11);

        int y = DeviceUtils.dpToPx(getContext(), 300);
        int gravity = Gravity.TOP | Gravity.LEFT;
        try {
            DisplayMetrics metrics = new DisplayMetrics();
            WindowManager wm = getWindowManager();
            wm.getDefaultDisplay().getRealMetrics(metrics);
            y = savedY;
            if (y <= 0) {
                y = metrics.heightPixels / 2 - DeviceUtils.dpToPx(getContext(), 62);
            } else {
                gravity = savedGravity;
            }
            int parentX = metrics.widthPixels;
            this.bounds = new Rect(
                    -(this.ballSize.getWidth() / 2),
                    -(this.ballSize.getHeight() / 2),
                    parentX - (this.ballSize.getWidth() / 2),
                    metrics.heightPixels - (this.ballSize.getHeight() / 2));
        } catch (Exception ignored) {
        }

        this.binding = OverlayDirectiveFloatBallBinding.inflate(getLayoutInflater());
        this.layoutParams = createDefaultLayoutParams();
        onLeftSide = gravity == (Gravity.TOP | Gravity.LEFT);
        this.layoutParams.y = y;

        // A negative x pushes the ball edgeMargin past the side it is anchored to.
        this.layoutParams.x = -this.edgeMargin;
        this.layoutParams.width = this.ballSize.getWidth();
        this.layoutParams.height = this.ballSize.getHeight();
        this.layoutParams.gravity = gravity;

        // 0.5 while idle; the touch listener raises it to 1.0 while a finger is down.
        this.binding.getRoot().setAlpha(0.5f);

        setupTouchListener();
    }

    /**
     * Only a "screen_off" close keeps the position; any other reason resets savedY to -1 and
     * savedGravity to 0, so the next show uses the default spot. The listener registered in show
     * is removed here.
     */
    @Override
    public void onFinish() {
        super.onFinish();
        instance = null;
        if ("screen_off".equals(this.closeReason)) {
            savedY = this.layoutParams.y;
            savedGravity = this.layoutParams.gravity;
        } else {
            savedY = -1;
            savedGravity = 0;
        }
        if (AssistantService.getInstance() != null
                && AssistantService.getInstance().getDataStore() != null) {
            AssistantService.getInstance().getDataStore().unregisterListener(stateListener);
        }
    }

    /**
     * shown is set before initView, so a second call during setup returns early. The instance and
     * listener are published only after the view is added.
     */
    public void show() {
        if (shown) {
            return;
        }
        shown = true;
        initView();
        if (binding != null) {
            WindowManager wm = getWindowManager();
            wm.addView(binding.getRoot(), layoutParams);
        }
        instance = new WeakReference<>(this);

        if (AssistantService.getInstance() != null
                && AssistantService.getInstance().getDataStore() != null) {
            AssistantService.getInstance().getDataStore().registerListener(stateListener);
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    public final void setupTouchListener() {
        binding.getRoot().setOnTouchListener(new View.OnTouchListener() {
            public float downX;
            public float downY;
            public float lastX;
            public float lastY;
            public long downTime;
            public boolean touching;
            // Stays true until the finger's total travel on either axis passes minDistance or the
            // touch lasts over 500 ms.
            public boolean isTapCandidate;
            public boolean clickPending;
            public boolean clicked;
            public float totalDeltaX;
            public float totalDeltaY;
            public Runnable clickRunnable = () -> checkClick();

            private void checkClick() {
                if (!clickPending) {
                    return;
                }
                isTapCandidate = false;
                float totalDeltaX = Math.abs(lastX - downX);
                float totalDeltaY = Math.abs(lastY - downY);
                if (totalDeltaX > minDistance || totalDeltaY > minDistance) {
                    clickPending = false;
                    return;
                }
                clickPending = false;
                clicked = true;
                onBallClick();
            }

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        touching = true;
                        isTapCandidate = true;
                        downX = event.getRawX();
                        downY = event.getRawY();
                        lastX = downX;
                        lastY = downY;
                        clickPending = true;
                        clicked = false;
                        downTime = System.currentTimeMillis();
                        binding.getRoot().setAlpha(1.0f);
                        totalDeltaX = 0f;
                        totalDeltaY = 0f;
                        // Drag base captured from the window position at touch-down.
                        startX = layoutParams.x;
                        startY = layoutParams.y;
                        return true;
                    case MotionEvent.ACTION_MOVE:
                        float deltaY = event.getRawY() - lastY;
                        float deltaX = event.getRawX() - lastX;
                        dragBall(downX, downY, event.getRawX(), event.getRawY());
                        lastX = event.getRawX();
                        lastY = event.getRawY();
                        if (!isTapCandidate) {
                            break;
                        }
                        // The touch stops counting as a tap once it moves too far or lasts too long.
                        totalDeltaX += Math.abs(deltaX);
                        totalDeltaY += Math.abs(deltaY);
                        // Example: moves of 4 px and then 7 px horizontally total 11 px, which is
                        // more than 10, so the touch is no longer a tap.
                        if (totalDeltaX > minDistance || totalDeltaY > minDistance
                                || System.currentTimeMillis() - downTime > 500L) {
                            isTapCandidate = false;
                        }
                        break;
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                        // Snapping runs before the tap check. A non-tap leaves directive as
                        // sendDirective last cleared it, so a drag normally sends nothing.
                        adjustPosition();
                        if (isTapCandidate) {
                            directive = floatBallConfig.getClickAction();
                        }
                        if (!StringUtils.isEmpty(directive)) {
                            sendDirective();
                        }
                        binding.getRoot().setAlpha(0.5f);
                        touching = false;
                        break;
                    default:
                        break;
                }
                // Only ACTION_DOWN returns true, which is what makes the later MOVE and UP events
                // come to this listener.
                return false;
            }
        });
    }
}

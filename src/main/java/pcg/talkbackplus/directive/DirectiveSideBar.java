/*
 * Draws swipe bars on the left and/or right screen edge, as chosen by the bit flags in a
 * DirectiveConfigService side-bar config, and turns an inward swipe into an assistant action.
 * show() calls initView to build two overlay windows per enabled side: a narrow edge strip that
 * receives drags through TouchDragHelper, and a taller drawing layer where the bar outline and a
 * bulge that follows the finger are painted. Drag callbacks share the side, touchX/touchY, arc and
 * path fields, so startDrag must run before updateBar draws anything. Releasing past
 * swipeThreshold analyzes the foreground app, then either sends a chat request or opens voice
 * input. finish() removes the windows, and onFinish cancels auto-close and stops voice.
 */
package pcg.talkbackplus.directive;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;

import androidx.appcompat.content.res.AppCompatResources;

import app.accessibility.UiAnalyzer;
import app.accessibility3.LaunchManager;
import app.accessibility3.VoiceServiceController;
import app.resources.IdRes2;
import app.service.AccountManager;
import app.util.BitmapUtils;
import app.util.DeviceUtils;
import app.util.TouchDragHelper;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.velsatro.model.ActionKey;
import com.velsatro.service.DirectiveConfigService;

import java.lang.ref.WeakReference;
import java.util.function.BiConsumer;

import pcg.talkbackplus.AssistantService;
import pcg.talkbackplus.TalkbackplusApplication;
import com.velsatro.base.overlay.BaseOverlay;
import pcg.talkbackplus.setting.TabHostActivity;

public class DirectiveSideBar extends BaseOverlay {
    /**
     * Pixel sizes are converted from dp once in the constructor; arrowSize is both the widest
     * sideways bulge of the dragged bar and the extra width of the drawing window beyond the edge
     * strip.
     */
    public final int arrowSize;
    /**
     * Inward drag distance in px at which the bar colour is fully blended, and which the release
     * offset must exceed to trigger an action.
     */
    public final int swipeThreshold;
    public final int edgeInset;
    public final int barInset;
    public final int edgeGap;
    public final int minLength;
    public final int defaultLength;

    public final String tag = "DirectiveSideBar";

    /**
     * Set in show() according to type; the static stopVoice helpers read unlockInstance to reach
     * the current unlock-screen bar.
     */
    public static WeakReference<DirectiveSideBar> unlockInstance;
    public static WeakReference<DirectiveSideBar> normalInstance;
    /**
     * 1 selects the unlock config and voice behaviour, 2 the normal config; any other value only
     * changes getSourceName.
     */
    public int type = 2;
    public ViewGroup leftContainer;
    public ViewGroup rightContainer;
    public WindowManager.LayoutParams leftParams;
    public WindowManager.LayoutParams rightParams;
    public ViewGroup leftTouchContainer;
    public ViewGroup rightTouchContainer;
    public WindowManager.LayoutParams leftTouchParams;
    public WindowManager.LayoutParams rightTouchParams;
    public View leftTouchView;
    public View rightTouchView;
    public Path barPath;
    public Path dragPath;
    public Paint barPaint;
    public RectF topArc;
    public RectF bottomArc;
    public Bitmap arrowIcon;
    public Paint arrowPaint;
    /**
     * 0 while idle, 1 while dragging the left edge, 2 the right; decides which drawing view paints
     * the bulge and which paints the resting outline.
     */
    public int side;
    public DirectiveConfigService configService;
    public DirectiveConfigService.SideBarConfig config;
    /**
     * Written by finishWithAction; onFinish checks it to decide whether voice should be stopped.
     */
    public String lastAction;
    public Path outlinePath;
    public Paint outlinePaint;
    /**
     * Resting bar span in px: the config top and height shrunk by barInset at each end, computed
     * in buildOutlinePath.
     */
    public float barTop;
    public float barHeight;
    public LaunchManager voiceSession;
    /**
     * Vertical span covering both the resting bar and a defaultLength window centred on the touch,
     * set by startDrag.
     */
    public float dragTop;
    public float dragHeight;
    public boolean dragging;
    public float touchX;
    public float touchY;
    public float arrowX;
    public float arrowY;
    public boolean showArrow;
    /**
     * Only becomes true for type 1 with voice enabled; while true, drags paint the busy colour
     * instead of the blended colour.
     */
    public boolean voiceBusy;
    /**
     * Guards show() and finish() so each runs its body once per show cycle.
     */
    public volatile boolean showing;

    /**
     * Voice text from initVoiceInput's callback is routed through this to onActionSelected.
     */
    public BiConsumer<String, String> onAction = (action, input) -> { onActionSelected(action, input); };
    public Handler handler;
    /**
     * Posted by show() when the config has a show time, and removed again in onFinish.
     */
    public Runnable autoCloseTask = () -> onAutoClose();

    public boolean isShowing() { return this.showing; }

    /**
     * Clears the voice callback first so no more text arrives, then closes the overlay and
     * dispatches directive 1; for the two voice actions the spoken text goes along as init_text.
     */
    private void onActionSelected(String action, String input) {
        AssistantService.getInstance().getScreenMonitor().setCallback(null);
        finishWithAction(action);
        Bundle bundle = new Bundle();
        if ("voice_input".equals(action) || "notify_open_voice".equals(action)) {
            bundle.putString("init_text", input);
            bundle.putBoolean("from_unlock_screen_input", true);
        }
        TalkbackplusApplication.getInstance().getDirectiveManager().dispatchDirective(getContext(), getSourceName(), 1, bundle);
    }

    private void onAutoClose() {
        finishWithAction("auto_close");
    }

    /**
     * lastAction is stored before finish() checks showing, so a call made after the overlay is
     * already closed still overwrites it.
     */
    public void finishWithAction(String action) {
        lastAction = action;
        finish();
    }

    public DirectiveSideBar(Context context) {
        super(context);
        this.configService = new DirectiveConfigService(getContext());
        // Main-looper handler, so posted tasks such as auto-close and the voice fallback run on
        // the UI thread.
        this.handler = new Handler(Looper.getMainLooper());
        this.arrowSize = DeviceUtils.dpToPx(getContext(), 20.0F);
        this.swipeThreshold = DeviceUtils.dpToPx(getContext(), 44.0F);
        this.edgeInset = DeviceUtils.dpToPx(getContext(), 12.0F);
        this.barInset = DeviceUtils.dpToPx(getContext(), 4.0F);
        this.edgeGap = DeviceUtils.dpToPx(getContext(), 4.0F);
        this.minLength = DeviceUtils.dpToPx(getContext(), 60.0F);
        this.defaultLength = DeviceUtils.dpToPx(getContext(), 150.0F);
        voiceSession = new LaunchManager(context);
    }
    @Override
    public void finish() {
        // Also stops a second call from removing windows or running super.finish() again.
        if (!showing) {
            return;
        }
        showing = false;
        // A side turned off in the config leaves its containers null, which removeViewSafely
        // ignores.
        removeViewSafely(this.leftContainer);
        removeViewSafely(this.rightContainer);
        removeViewSafely(this.leftTouchContainer);
        removeViewSafely(this.rightTouchContainer);
        super.finish();
    }
    public int getType() { return type; }
    /**
     * Runs when foreground analysis completes. packageName and page are read without null checks,
     * while inputText, version and isGroup default to "" or false. Only a page containing ".chat"
     * (for example "x.chat.Main") leads to sendChatRequest; any other page, such as "home", posts
     * openVoiceWithInput to the main handler.
     */
    private void handleChatResponse(JsonObject response) {
        JsonObject jsonResponse = response;
        new GsonBuilder().setPrettyPrinting().create().toJson(jsonResponse);
        String packageName = jsonResponse.get("packageName").getAsString();
        String currPageName = jsonResponse.get("page").getAsString();
        String inputText = jsonResponse.get("inputText") != null ? jsonResponse.get("inputText").getAsString() : "";
        String version = jsonResponse.get("version") != null ? jsonResponse.get("version").getAsString() : "";
        boolean isGroup = jsonResponse.get("isGroup") != null && jsonResponse.get("isGroup").getAsBoolean();
        if (!TextUtils.isEmpty(packageName) && !TextUtils.isEmpty(currPageName) && currPageName.contains(".chat")) {
            String contactName = jsonResponse.get("contactName").getAsString();
            JsonArray messages = jsonResponse.get("messages").getAsJsonArray();
            this.sendChatRequest(packageName, version, currPageName, contactName, inputText, isGroup, messages);
        } else {
            handler.post(() -> openVoiceWithInput());
        }
    }

    /**
     * Any failure of the foreground analysis falls back to opening voice input; returning null
     * satisfies the Void result that exceptionally expects.
     */
    private Void onChatError(Throwable e) {
        handler.post(() -> openVoiceWithInput());
        return null;
    }

    /**
     * A result code of 0 is ignored; any other code marks the unlock bar busy and stops voice
     * through the screen monitor.
     */
    public static void stopVoiceOnResult(int resultCode) {
        DirectiveSideBar instance = getUnlockInstance();
        if (instance == null || !instance.showing || resultCode == 0) return;
        instance.setVoiceBusy(true);
        if(AssistantService.getInstance() != null && AssistantService.getInstance().getScreenMonitor() != null)
            AssistantService.getInstance().getScreenMonitor().stopVoice();
    }

    public static void stopVoice() {
        DirectiveSideBar instance = getUnlockInstance();
        if (instance == null || !instance.showing) return;
        instance.setVoiceBusy(true);
        if(AssistantService.getInstance() != null && AssistantService.getInstance().getScreenMonitor() != null)
            AssistantService.getInstance().getScreenMonitor().stopVoice();
    }

    /**
     * Both run wrappers hop to the main thread before touching the bar, so they can be called from
     * other threads.
     */
    public static void runStopVoiceOnResult(int resultCode) {
        TalkbackplusApplication.getInstance().postToMain(()-> {
            DirectiveSideBar.stopVoiceOnResult(resultCode);
        });
    }

    public static void runStopVoice(){
        TalkbackplusApplication.getInstance().postToMain(()-> {
            DirectiveSideBar.stopVoice();
        });
    }

    public static DirectiveSideBar getUnlockInstance() {
        return unlockInstance != null ? unlockInstance.get() : null;
    }

    public static DirectiveSideBar getNormalInstance() {
        return normalInstance != null ? normalInstance.get() : null;
    }

    public void setType(int type) {
        this.type = type;
    }

    /**
     * Requires type to be set first. Types other than 1 and 2 leave config null, so getBarStatus
     * returns 0 and no bar is built. Status bit 1 builds the left bar and bit 2 the right, so 3
     * builds both. Each edge strip is 2*(edgeInset+edgeGap) wide and offset by minus half that
     * width, so half of it lies off screen; for example 24 px + 8 px gives a 64 px window with 32
     * px visible.
     */
    public final void initView() {
        if (this.type == 1)
            this.config = this.configService.getUnlockSideBarConfig();
        else if (this.type == 2)
            this.config = this.configService.getSideBarConfig();
        this.arrowIcon = BitmapUtils.drawableToBitmap(AppCompatResources.getDrawable(getContext(), IdRes2.ic_directive_sidebar_toggle_24dp));
        this.arrowPaint = new Paint();
        this.barPaint = new Paint();
        this.barPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        barPaint.setShadowLayer(4, 0, 0, Color.parseColor("#1a000000"));
        DisplayMetrics dm = new DisplayMetrics();
        this.getWindowManager().getDefaultDisplay().getRealMetrics(dm);
        int status = this.getBarStatus();
        if ((status & 1) > 0) {
            this.leftContainer = new FrameLayout(this.getContext());
            this.leftParams = this.createDefaultLayoutParams();
            this.leftParams.y = this.getBarTop();
            this.leftParams.x = -this.edgeInset - this.edgeGap;
            this.leftParams.width = (this.edgeInset + this.edgeGap) * 2;
            this.leftParams.height = this.getBarHeight();
            this.leftTouchContainer = new FrameLayout(this.getContext());
            this.leftTouchParams = this.createDefaultLayoutParams();
            // The drawing layer passes touches through to the thin edge strip below it
            this.leftTouchParams.flags |= WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE;
            // The full-height drawing layer is likewise half off screen, so in its own coordinates
            // the screen edge lies at edgeInset+edgeGap+arrowSize, which is the centre of the
            // outline arcs.
            this.leftTouchParams.x = -this.edgeInset - this.edgeGap - this.arrowSize;
            this.leftTouchParams.y = 0;
            this.leftTouchParams.height = dm.heightPixels;
            this.leftTouchParams.width = (this.edgeInset + this.edgeGap + this.arrowSize) * 2;
            FrameLayout.LayoutParams touchParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            this.leftTouchView = new View(getContext()) { @Override public void onDraw(Canvas canvas) { drawInactiveOutline(canvas, 1); if (side == 1) drawBar(canvas); } };
            leftTouchContainer.addView(this.leftTouchView, touchParams);
            this.leftTouchView.setElevation((float) DeviceUtils.dpToPx(this.getContext(), 6.0F));
        }
        if ((status & 2) > 0) {
            this.rightContainer = new FrameLayout(this.getContext());
            this.rightParams = this.createDefaultLayoutParams();
            this.rightParams.y = this.getBarTop();
            this.rightParams.x = -this.edgeInset - this.edgeGap;
            this.rightParams.width = (this.edgeInset + this.edgeGap) * 2;
            this.rightParams.height = this.getBarHeight();
            // With RIGHT gravity, x counts inward from the right edge, so the same negative
            // offsets mirror the left side.
            this.rightParams.gravity = Gravity.TOP | Gravity.RIGHT;
            this.rightTouchContainer = new FrameLayout(this.getContext());
            this.rightTouchParams = this.createDefaultLayoutParams();
            this.rightTouchParams.gravity = Gravity.TOP | Gravity.RIGHT;
            this.rightTouchParams.flags |= WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE;
            this.rightTouchParams.x = -this.edgeInset - this.edgeGap - this.arrowSize;
            this.rightTouchParams.y = 0;
            this.rightTouchParams.height = dm.heightPixels;
            this.rightTouchParams.width = (this.edgeInset + this.edgeGap + this.arrowSize) * 2;
            FrameLayout.LayoutParams touchParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            this.rightTouchView = new View(getContext()) { @Override public void onDraw(Canvas canvas) { drawInactiveOutline(canvas, 2); if (side == 2) drawBar(canvas); } };
            this.rightTouchContainer.addView(this.rightTouchView, touchParams);
        }
        // Needs config already loaded, because the outline uses its top and height.
        this.buildOutlinePath();
        // While side is still 0, this only sets the start colour and an empty path; the arcs it
        // draws with are created later by startDrag.
        this.updateBar(0.0F);
        // Voice listening starts only on the unlock type, and only when its config enables voice.
        if (type == 1 && config.isUseVoice())
            initVoiceInput();

        attachTouchListeners();
    }

    /**
     * If voice cannot start, the bar is marked busy and changes colour. Otherwise the trigger
     * starts under this bar's source name; a finished session closes the overlay on the main
     * thread, and non-empty text is passed to onAction as voice_input.
     */
    public final void initVoiceInput() {
        if (!this.isVoiceValid()) {
            setVoiceBusy(true);
        } else {
            AssistantService.getInstance().getScreenMonitor().startTrigger(this.getSourceName());
            AssistantService.getInstance().getScreenMonitor().setCallback(new VoiceServiceController.VoiceCallback() {
                private void onVoiceFinished() { DirectiveSideBar.this.finishWithAction("voice_finished"); }
                @Override
                public void onFinish() { handler.post(() -> this.onVoiceFinished()); }
                @Override
                public void onStart() { }
                @Override
                public void onText(String text) {
                    if (!TextUtils.isEmpty(text))
                        onAction.accept("voice_input", text);
                }
            });
        }
    }

    /**
     * Needs the accessibility service to be enabled, its instance and screen monitor to exist, and
     * the monitor to report that voice can start.
     */
    public boolean isVoiceValid() {
        if (!AssistantService.isServiceEnabled(this.getContext()))
            return false;
        if (AssistantService.getInstance() != null && AssistantService.getInstance().getScreenMonitor() != null) {
            if (!AssistantService.getInstance().getScreenMonitor().canStartVoice())
                return false;
        } else return false;
        return true;
    }

    public final void attachTouchListeners() {
        if(this.leftContainer != null)
            attachSwipeListener(this.leftContainer, 1);
        if(this.rightContainer != null)
            attachSwipeListener(this.rightContainer, 2);
    }

    /**
     * offset adds up inward movement: dx on the left and -dx on the right, so pulling toward the
     * screen centre counts as positive. fraction = offset / swipeThreshold, clamped to 0..1; with
     * an 88 px threshold, 44 px gives 0.5, so the colour is half blended and the bulge is half of
     * arrowSize. canDrag always returns true, so the drag is never refused.
     */
    public final void attachSwipeListener(ViewGroup container, int edgeSide) {
        if (container != null) {
            TouchDragHelper helper = new TouchDragHelper();
            helper.attachTo(container);
            helper.setCallback(new TouchDragHelper.Callback2() {
                public float offset = 0;
                @Override
                public void onDragEvent(MotionEvent event) {
                    dragging = true;
                    // Reset on each new drag, because one callback object serves every gesture on
                    // this side.
                    offset = 0;
                    touchX = event.getRawX();
                    touchY = event.getRawY();
                    startDrag(edgeSide);
                }
                @Override
                public boolean canDrag(float dx, float dy) {
                    offset += edgeSide == 1 ? dx : -dx;
                    float fraction = offset / swipeThreshold;
                    if (fraction < 0)
                        fraction = 0.0f;
                    else if (fraction > 1)
                        fraction = 1.0f;
                    if(voiceBusy)
                        applyBusyColor();
                    else
                        updateBar(fraction);
                    return true;
                }
                @Override
                public void onRelease() {
                    dragging = false;
                    handleSwipeEnd(offset, edgeSide);
                }
            });
        }
    }

    /**
     * Example: barTop 400, barHeight 300, defaultLength 300, edgeGap 8, touchY 700 give dragTop =
     * min(542, 400) = 400 and dragHeight = max(700, 858) - 400 = 458. The arrow sits 1 dp past the
     * bar on its inner side: right of the arcs for the left edge, left of them for the right edge.
     */
    public final void startDrag(int edgeSide) {
        this.side = edgeSide;
        this.showArrow = false;
        this.dragPath = new Path();

        this.dragTop = Math.min(touchY - (defaultLength / 2.0f) - edgeGap, barTop);
        this.dragHeight = Math.max(barTop + barHeight, touchY + defaultLength / 2.0f + edgeGap) - this.dragTop;
        this.topArc = new RectF(edgeInset + arrowSize, this.dragTop, edgeInset + arrowSize + edgeGap * 2, this.dragTop + edgeGap * 2);
        this.bottomArc = new RectF(topArc.left, this.dragTop + this.dragHeight - edgeGap * 2, topArc.right, this.dragTop + this.dragHeight);

        this.arrowY = touchY - (arrowIcon.getHeight() / 2.0f);
        if (edgeSide == 1)
            this.arrowX = edgeInset + arrowSize + edgeGap * 2 + DeviceUtils.dpToPx(getContext(), 1.0F);
        else if (edgeSide == 2)
            this.arrowX = edgeInset + arrowSize - arrowIcon.getWidth() - DeviceUtils.dpToPx(getContext(), 1.0F);
    }

    /**
     * Traces the resting capsule: the upper half of the top arc, a line down the inner side, the
     * lower half of the bottom arc, and a line back up. Arc diameter is 2*edgeGap, centred on the
     * screen edge.
     */
    public final void buildOutlinePath() {
        try {
            this.outlinePaint = new Paint();
            this.outlinePaint.setStyle(Paint.Style.FILL_AND_STROKE);
            this.outlinePaint.setColor(this.blendColor(0.0F));
            outlinePaint.setShadowLayer(4, 0, 0, Color.parseColor("#1a000000"));
            this.outlinePath = new Path();
            this.barTop = this.getBarTop() + this.barInset;
            this.barHeight = this.getBarHeight() - this.barInset * 2;
            RectF topArc = new RectF(edgeInset + arrowSize, barTop, edgeInset + arrowSize + edgeGap * 2, barTop + edgeGap * 2);
            RectF bottomArc = new RectF(topArc.left, barTop + barHeight - edgeGap * 2, topArc.right, barTop + barHeight);
            outlinePath.addArc(topArc, -180, 180);
            outlinePath.lineTo(bottomArc.right, bottomArc.centerY());
            outlinePath.addArc(bottomArc, 0, 180);
            outlinePath.lineTo(topArc.left, topArc.centerY());
        } catch (Exception exception) { }
    }

    /**
     * Each drawing view shows the resting outline except on the side being dragged, where drawBar
     * replaces it.
     */
    public final void drawInactiveOutline(Canvas canvas, int viewSide) {
        if (viewSide != this.side && this.outlinePath != null && this.outlinePaint != null)
            canvas.drawPath(this.outlinePath, this.outlinePaint);
    }

    /**
     * The threshold test is strict, so an offset exactly equal to swipeThreshold does nothing.
     * Analysis runs asynchronously and its result is handled in handleChatResponse or onChatError.
     * The normal type (2) stays visible after a swipe, while every other type closes with "swipe".
     * Resetting side lets both views draw the outline again.
     */
    public final void handleSwipeEnd(float offset, int edgeSide) {
        if(voiceBusy)
            applyBusyColor();
        else
            updateBar(0);
        if (offset > swipeThreshold) {
            if (UiAnalyzer.getInstance() == null) {
                openVoiceWithInput();
            } else {
                UiAnalyzer.getInstance().analyzeForeground().thenAccept(this::handleChatResponse).exceptionally(this::onChatError);
            }
            if(type != 2)
                finishWithAction("swipe");
        }
        this.side = 0;
        this.showArrow = false;
    }

    // Bulge from startY down to endY, pushed sideways by offsetX at the middle
    public final void addCurve(Path path, float startX, float startY, float endY, float offsetX, boolean close) {
        path.moveTo(startX, startY);
        // Control points at the quarter marks give a smooth bump; for startY 100 and endY 500,
        // quarter is 100 and the peak reaches startX+offsetX at y 300.
        float quarter = (endY - startY) / 4.0f;
        float half = (endY + startY) / 2.0f;
        path.cubicTo(startX, startY + quarter, startX + offsetX, startY + quarter, startX + offsetX, half);
        path.cubicTo(startX + offsetX, endY - quarter, startX, endY - quarter, startX, endY);
        if (close)
            path.close();
    }

    /**
     * The bulge is centred on touchY, spans defaultLength and extends arrowSize*fraction inward;
     * with arrowSize 40 and fraction 0.5 it sticks out 20 px. The arrow is shown only at full
     * fraction. The left path runs from the bottom arc up the outer side, across the top arc, down
     * to the curve, and back to the bottom arc; the right path mirrors this with a negative
     * offset. Only the active side's view is invalidated.
     */
    public final void updateBar(float fraction) {
        try {
            int color = this.blendColor(fraction);
            float anchorY = touchY;
            if (fraction >= 1.0f) {
                this.showArrow = true;
            } else {
                this.showArrow = false;
            }
            this.barPaint.setColor(color);
            if (this.barPath == null) {
                this.barPath = new Path();
            } else {
                this.barPath.reset();
            }
            float pathTop = anchorY - defaultLength / 2.0f;
            float pathBottom = anchorY + defaultLength / 2.0f;
            float barOffset = arrowSize * fraction;
            if (this.side == 1) {
                this.barPath.arcTo(bottomArc, 0, 180);
                this.barPath.lineTo(topArc.left, topArc.centerY());
                this.barPath.arcTo(topArc, -180, 180);
                this.barPath.lineTo(topArc.right, pathTop);
                this.addCurve(this.barPath, topArc.right, pathTop, pathBottom, barOffset, false);
                this.barPath.lineTo(bottomArc.right, bottomArc.centerY());
                this.leftTouchView.invalidate();
            } else if (this.side == 2) {
                this.addCurve(this.barPath, topArc.left, pathTop, pathBottom, -barOffset, false);
                this.barPath.lineTo(bottomArc.left, bottomArc.centerY());
                this.barPath.arcTo(bottomArc, 180, -180);
                this.barPath.lineTo(topArc.right, topArc.centerY());
                this.barPath.arcTo(topArc, 0, -180);
                this.barPath.lineTo(bottomArc.left, pathTop);
                this.rightTouchView.invalidate();
            }
        } catch (Exception exception) { }
    }

    public final void drawBar(Canvas canvas) {
        if (this.barPath != null && this.barPaint != null)
            canvas.drawPath(this.barPath, this.barPaint);
        // arrowX > 0 keeps the arrow hidden until startDrag has placed it.
        if (this.showArrow && this.arrowIcon != null && this.arrowX > 0)
            canvas.drawBitmap(this.arrowIcon, this.arrowX, this.arrowY, this.arrowPaint);
    }

    /**
     * Interpolates each channel linearly from the configured active colour to a fixed green,
     * truncating toward zero: fraction 0 returns the active colour, 1 returns the green, and a red
     * channel going from 0 to 39 at 0.5 gives 19.
     */
    public final int blendColor(float fraction) {
        int startColor = this.getActiveColor();
        int endColor = Color.parseColor("#27C393");
        int startAlpha = Color.alpha(startColor);
        int startBlue = Color.blue(startColor);
        int startGreen = Color.green(startColor);
        int dA = Color.alpha(endColor) - startAlpha;
        int dR = Color.red(endColor) - Color.red(startColor);
        int dB = Color.blue(endColor) - startBlue;
        int dG = Color.green(endColor) - startGreen;
        return Color.argb(startAlpha + (int)(dA * fraction), Color.red(startColor) + (int)(dR * fraction), Color.green(startColor) + (int)(dG * fraction), startBlue + (int)(dB * fraction));
    }

    public final int getActiveColor() {
        return this.config != null ? this.config.getActiveColor() : Color.parseColor("#27C393");
    }

    /**
     * The 400 px fallbacks apply only while config is null, and in that case getBarStatus already
     * returns 0.
     */
    public final int getBarHeight() { return this.config != null ? this.config.getHeight() : 400; }

    public final int getBarTop() { return this.config != null ? this.config.getTop() : 400; }

    public final int getBarStatus() { return this.config != null ? this.config.getBarStatus() : 0; }

    /**
     * Used as the source in dispatched directives and as the voice trigger name.
     */
    public final String getSourceName() {
        if (this.type == 1) return "unlock_sidebar";
        if (this.type == 2) return "normal_sidebar";
        return "launch_sidebar";
    }

    /**
     * Each enabled side adds its edge strip and its drawing layer as a pair. Auto-close waits at
     * least 1000 ms, so a show time of 500 becomes 1000, and a show time of 0 disables it. The
     * weak reference is registered only for types 1 and 2.
     */
    public void show() {
        if (showing) return;
        showing = true;
        this.initView();
        if(this.leftContainer != null && this.leftParams != null) {
            this.getWindowManager().addView(this.leftContainer, this.leftParams);
            this.getWindowManager().addView(this.leftTouchContainer, this.leftTouchParams);
        }
        if(this.rightContainer != null && this.rightParams != null) {
            this.getWindowManager().addView(this.rightContainer, this.rightParams);
            this.getWindowManager().addView(this.rightTouchContainer, this.rightTouchParams);
        }
        if(this.config != null && config.getShowTime() > 0)
            handler.postDelayed(this.autoCloseTask, Math.max(config.getShowTime(), 1000));
        if (this.getType() == 1)
            unlockInstance = new WeakReference<>(this);
        else if (this.getType() == 2)
            normalInstance = new WeakReference<>(this);
    }

    /**
     * Only the unlock type with voice enabled can be made busy; any other call just clears the
     * flag without restoring the colour, which the next updateBar does.
     */
    public void setVoiceBusy(boolean busy) {
        if (busy && this.type == 1 && this.config != null && this.config.isUseVoice()) {
            voiceBusy = true;
            applyBusyColor();
        } else {
            voiceBusy = false;
        }
    }

    /**
     * Does nothing unless the type is 1, the config exists and the active colour differs from one
     * specific constant; only the paint changes, and the view is not invalidated here.
     */
    public final void applyBusyColor() {
        if (this.getType() != 1 || config == null || config.getActiveColor() == Color.parseColor("#0327C393"))
            return;
        if(this.barPaint != null)
            this.barPaint.setColor(this.config.getBusyColor());
    }

    /**
     * Skips views that are null or already detached, and ignores removal errors, so finish() can
     * be called in any state.
     */
    public final void removeViewSafely(View view) {
        try {
            if (view != null && view.isAttachedToWindow())
                this.getWindowManager().removeView(view);
        } catch (Exception exception) { }
    }

    /**
     * Voice is left running when the overlay closed because of voice text, since the dispatched
     * directive continues with it; every other way of closing stops voice.
     */
    @Override
    public void onFinish() {
        super.onFinish();
        handler.removeCallbacks(this.autoCloseTask);
        try {
            if (AssistantService.getInstance() != null && !"voice_input".equals(this.lastAction) && !"notify_open_voice".equals(this.lastAction) && AssistantService.getInstance().getScreenMonitor() != null)
                AssistantService.getInstance().getScreenMonitor().stopVoice();
        } catch (Exception exception) { }
        unlockInstance = null;
    }

    /**
     * Dispatches directive 2 with the flag that asks for voice together with text input.
     */
    public final void openVoiceWithInput() {
        Bundle bundle = new Bundle();
        bundle.putBoolean("open_voice_with_text_input", true);
        TalkbackplusApplication.getInstance().getDirectiveManager().dispatchDirective(getContext(), this.getSourceName(), 2, bundle);
    }

    /**
     * Does nothing unless a user is logged in. The chat context goes into the bundle with messages
     * serialized as a JSON string (empty if absent) and is run as assistant action 4 through
     * voiceSession.
     */
    public final void sendChatRequest(String packageName, String version, String currPageName, String contactName, String inputText, boolean isGroup, JsonArray messages) {
        if (!this.checkLoginAndNav())
            return;
        Bundle bundle = new Bundle();
        bundle.putString("package_name", packageName);
        bundle.putString("page", currPageName);
        bundle.putString("app_version", version);
        bundle.putString("contact_name", contactName);
        bundle.putString("input_text", inputText);
        bundle.putBoolean("is_group", isGroup);
        bundle.putString("messages", messages != null ? messages.toString() : "");
        ActionKey actionKey = new ActionKey().setActionId(4L).setActionType(ActionKey.ACTION_TYPE_ASSISTANT);
        voiceSession.handleShortcut(this.getContext(), null, actionKey, bundle, null);
    }

    /**
     * With no user id, opens the settings screen on its login page through the service when the
     * service is enabled, and returns false either way.
     */
    public final boolean checkLoginAndNav() {
        if (TextUtils.isEmpty(AccountManager.getUid())) {
            if(AssistantService.isServiceEnabled(getContext())) {
                Intent intent = new Intent(this.getContext(), TabHostActivity.class);
                intent.putExtra("open_login", true);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                AssistantService.getInstance().handleIntent(intent);
            }
            return false;
        }
        return true;
    }
}

package com.velsatro.base.overlay;

import android.accessibilityservice.AccessibilityService;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityEvent;

import java.util.ArrayList;
import java.util.List;

/**
 * A window shown over other apps through the WindowManager of its context (the accessibility
 * service, or an app context with the overlay permission). It holds the result that finish hands to
 * the result listeners, and the launcher's message callbacks.
 */
public abstract class BaseOverlay implements ResultListener {
    private final Context context;
    private final WindowManager windowManager;
    private final LayoutInflater layoutInflater;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final List<ResultListener> resultListenerList = new ArrayList<>();
    private final List<MessageCallback> messageCallbackList = new ArrayList<>();
    private int resultCode = Activity.RESULT_CANCELED;
    private Intent resultData;

    public BaseOverlay(Context context) {
        this.context = context;
        this.windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        this.layoutInflater = LayoutInflater.from(context);
    }

    public Context getContext() {
        return context;
    }

    public WindowManager getWindowManager() {
        return windowManager;
    }

    public LayoutInflater getLayoutInflater() {
        return layoutInflater;
    }

    public Handler getMainHandler() {
        return mainHandler;
    }

    /**
     * Not focusable, laid out in the whole screen, full width and wrapping its height; the window
     * type is the accessibility overlay when the context is the accessibility service.
     */
    public WindowManager.LayoutParams createDefaultLayoutParams() {
        WindowManager.LayoutParams params = new WindowManager.LayoutParams();
        params.type = context instanceof AccessibilityService
                ? WindowManager.LayoutParams.TYPE_ACCESSIBILITY_OVERLAY
                : WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
        params.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN;
        params.format = PixelFormat.TRANSLUCENT;
        params.width = ViewGroup.LayoutParams.MATCH_PARENT;
        params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        return params;
    }

    /** Lets touches pass through the window of view (through = true) or be taken by it again. */
    public void setOverlayThrough(View view, boolean through) {
        if (view == null || !(view.getLayoutParams() instanceof WindowManager.LayoutParams)) {
            return;
        }
        WindowManager.LayoutParams params = (WindowManager.LayoutParams) view.getLayoutParams();
        if (through) {
            params.flags |= WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE;
        } else {
            params.flags &= ~WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE;
        }
        if (view.isAttachedToWindow()) {
            windowManager.updateViewLayout(view, params);
        }
    }

    /** Runs at once on the main thread, else posts there. */
    public void runInMainThread(Runnable runnable) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            runnable.run();
        } else {
            mainHandler.post(runnable);
        }
    }

    public void runInMainThread(Runnable runnable, long delayMillis) {
        mainHandler.postDelayed(runnable, delayMillis);
    }

    public int dip2px(int dp) {
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }

    public void addResultListenerList(ResultListener listener) {
        if (listener != null && !resultListenerList.contains(listener)) {
            resultListenerList.add(listener);
        }
    }

    public void addMessageCallbackList(MessageCallback callback) {
        if (callback != null && !messageCallbackList.contains(callback)) {
            messageCallbackList.add(callback);
        }
    }

    public void setResult(int resultCode, Intent data) {
        this.resultCode = resultCode;
        this.resultData = data;
    }

    /** Results of the overlays this one starts with itself as the listener. */
    @Override
    public void onResult(OverlayResult result) {
    }

    /**
     * Moves and resizes of the window of params show at once, without the system's move animation
     * (the hidden private flag, set where the platform has it).
     */
    public static void disableWindowAnimations(WindowManager.LayoutParams params) {
        try {
            java.lang.reflect.Field flags = WindowManager.LayoutParams.class.getField("privateFlags");
            int noMove = WindowManager.LayoutParams.class
                    .getField("PRIVATE_FLAG_NO_MOVE_ANIMATION").getInt(null);
            flags.setInt(params, flags.getInt(params) | noMove);
        } catch (Exception ignored) {
        }
    }

    /** The current overlay gets the service's accessibility events. */
    public void onAccessibilityEvent(AccessibilityEvent event) {
    }

    public void onFinish() {
    }

    /**
     * Runs onFinish, then hands the result to each listener added since the last finish; a failing
     * listener does not stop the others.
     */
    public void finish() {
        onFinish();
        OverlayResult result = new OverlayResult(resultCode, resultData);
        for (ResultListener listener : new ArrayList<>(resultListenerList)) {
            try {
                listener.onResult(result);
            } catch (Exception ignored) {
            }
        }
        resultListenerList.clear();
    }
}

/*
 * Keeps a process-wide stack of overlays in static state: currentOverlayRef is the top one and
 * backStack holds those it covers, newest at the head, all weakly referenced. Launches are posted
 * to the main thread, where an existing instance of the requested class is reshown or a new one is
 * built by reflection and made current, pushing the old one down. A destroy observer on each new
 * overlay pops the stack to reveal the next. Other helpers spread finishes, rotations and
 * accessibility events over both.
 */
package com.velsatro.base.overlay;

import android.accessibilityservice.AccessibilityService;
import android.app.Activity;
import android.app.Notification;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.view.accessibility.AccessibilityEvent;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleEventObserver;
import androidx.lifecycle.LifecycleOwner;

import pcg.talkbackplus.AssistantService;

import java.lang.ref.WeakReference;
import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;
import java.util.Set;
import java.util.function.Consumer;
import java.util.stream.Collectors;

public class OverlayManager {
    public static final Object handlerLock = new Object();
    public static Handler mainHandler;

    /**
     * Weak, so getCurrent returns null once the referenced overlay has been collected; code reads
     * it through getCurrent or checks get() for null.
     */
    public static WeakReference<? extends LifecycleOverlay> currentOverlayRef;
    /**
     * push and pop both work at the head, so it is last-in first-out; entries whose referents are
     * gone stay until popped or cleared and are skipped by readers.
     */
    public static final LinkedList<WeakReference<? extends LifecycleOverlay>> backStack = new LinkedList<>();

    public static void onHostConnected() {

    }

    public static void onHostDisconnected() {

    }

    public static void onHostReset() {

    }

    /**
     * Builds the main-looper handler lazily, rechecking under handlerLock so two first callers do
     * not each create one. A delay of 0 or less uses post, as postToMain does; e.g. 300 uses
     * postDelayed for 300 ms.
     */
    public static void postDelayedToMain(Runnable runnable, long delay) {
        if (mainHandler == null) {
            synchronized (handlerLock) {
                if (mainHandler == null) {
                    mainHandler = new Handler(Looper.getMainLooper());
                }
            }
        }
        if (delay > 0) {
            mainHandler.postDelayed(runnable, delay);
        } else {
            mainHandler.post(runnable);
        }
    }

    public static void postToMain(Runnable runnable) {
        postDelayedToMain(runnable, 0);
    }

    /**
     * Hides the overlay first when it asks to be hidden while covered, then pushes onto the head;
     * a ref whose overlay is already gone is still pushed.
     */
    public static void pushToBackStack(WeakReference<? extends LifecycleOverlay> ref) {
        final LifecycleOverlay overlay = ref.get();
        if (overlay != null && overlay.isBackHidden()) {
            overlay.hideWindow();
        }
        backStack.push(ref);
    }

    /**
     * Launch an overlay
     * @param context app/accessibility service context
     * @param className intent whose component names the LifecycleOverlay
     */
    public static void launchOverlay(Context context, Intent className) {
        launchOverlayWithResult(context, className, null);
    }

    /**
     * Launch an overlay with result callback
     * @param context app/accessibility service context
     * @param className intent whose component names the LifecycleOverlay
     * @param listener result callback
     */
    public static void launchOverlayWithResult(Context context, Intent className, @Nullable ResultListener listener) {
        launchOverlayWithCallbacks(context, className, listener, null);
    }

    /**
     * Launch an overlay with result/message callback
     * @param context app/accessibility service context
     * @param className intent whose component names the LifecycleOverlay
     * @param listener result callback
     * @param callback message callback
     */
    public static void launchOverlayWithCallbacks(Context context, Intent className, @Nullable ResultListener listener, @Nullable MessageCallback callback) {
        // A null intent or one without a component is dropped silently; otherwise the launch
        // always runs later on the main thread, even when called from it.
        if (className == null) {
            return;
        }
        ComponentName componentName = className.getComponent();
        if (componentName == null) {
            return;
        }
        postToMain(() -> launchOverlayInternal(context, componentName, listener, className, callback));
    }

    /**
     * Run a function on every overlay
     * @param consumer lambda to run on the overlays
     */
    public static void runOnOverlays(Consumer<LifecycleOverlay> consumer) {
        // Posted, so it runs after main-thread work already queued.
        postToMain(() -> forEachOverlay(consumer));
    }

    /**
     * Internal launch overlay function
     * should be called in main thread
     * @param context app/accessibility service context
     * @param componentName component name of the LifecycleOverlay
     * @param listener result callback
     */
    public static void launchOverlayInternal(Context context, ComponentName componentName,
                                              ResultListener listener, Intent launchIntent, MessageCallback callback) {
        // Every failure, including a class not found, a missing public constructor taking a
        // Context, or a class that is not a LifecycleOverlay, is swallowed and nothing launches.
        try {
            // Proceeds only for an AccessibilityService or Activity context, or for any context
            // when AssistantService.isEnabled reports true.
            if (!(context instanceof AccessibilityService) && !(context instanceof Activity)
                    && !AssistantService.isEnabled(context)) {
                return;
            }
            LifecycleOverlay overlay;
            Class<?> clazz = Class.forName(componentName.getClassName());
            // current is already this overlay, just show it and return
            if (getCurrent() != null && getCurrent().getClass().equals(clazz) && getCurrent().getDecor().isAttachedToWindow()) {
                // The reused instance keeps its earlier intent; only a result listener is
                // attached, and the message callback is not.
                if (listener != null) {
                    getCurrent().addResultListenerList(listener);
                }
                getCurrent().showWindow();
                return;
            }
            // search in back stack for this overlay
            ListIterator<WeakReference<? extends LifecycleOverlay>> iterator = backStack.listIterator();
            while (iterator.hasNext()) {
                WeakReference<? extends LifecycleOverlay> targetRef = iterator.next();
                overlay = targetRef.get();
                if (overlay != null && overlay.getClass().equals(clazz) && overlay.getDecor().isAttachedToWindow()) {
                    if (getCurrent() != null) {
                        // The method returns right after backStack is changed here, so the
                        // iterator is never advanced over the modified list. Neither listener nor
                        // callback is attached on this path.
                        pushToBackStack(currentOverlayRef);
                    }
                    backStack.remove(targetRef);
                    currentOverlayRef = targetRef;
                    if (getCurrent() != null) {
                        getCurrent().showWindow();
                    }
                    return;
                }
            }
            // new overlay: start overlay and set listener
            Constructor<?> constructor = clazz.getConstructor(Context.class);
            overlay = (LifecycleOverlay) constructor.newInstance(context);
            overlay.setIntent(launchIntent);
            if (listener != null) {
                overlay.addResultListenerList(listener);
            }
            if (callback != null) {
                overlay.addMessageCallbackList(callback);
            }
            LifecycleOverlay.startOverlay(overlay);
            // On destroy the observer detaches itself and acts only if that overlay is still
            // current: it pops the stack head and shows it, leaving current null if the stack was
            // empty or the ref is cleared.
            overlay.getLifecycle().addObserver(new LifecycleEventObserver() {
                @Override
                public void onStateChanged(@NonNull LifecycleOwner source, @NonNull Lifecycle.Event event) {
                    if (event.equals(Lifecycle.Event.ON_DESTROY)) {
                        source.getLifecycle().removeObserver(this);
                        if (source != OverlayManager.getCurrent()) {
                            return;
                        }
                        WeakReference<? extends LifecycleOverlay> ref;
                        ref = OverlayManager.getBackStack().size() > 0 ? OverlayManager.getBackStack().pop() : null;
                        OverlayManager.setCurrentOverlayRef(ref);
                        if (OverlayManager.getCurrent() != null) {
                            OverlayManager.getCurrent().showWindow();
                        }
                    }
                }
            });
            // A previous current whose overlay was collected is not pushed.
            if (currentOverlayRef != null && currentOverlayRef.get() != null) {
                pushToBackStack(currentOverlayRef);
            }
            currentOverlayRef = new WeakReference<>(overlay);
            // FLAG_ACTIVITY_CLEAR_TASK destroys everything beneath the new overlay, including the
            // previous current just pushed; e.g. stack [A] with current B launching C leaves C
            // current and an empty stack.
            if ((launchIntent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) > 0) {
                clearBackStack();
            }
        } catch (Exception ignored) { }
    }

    public static void finishOffScreenOverlays() {
        // Works on a copy with current first and then the stack from its head, so the loop is
        // unaffected if backStack changes while overlays finish.
        List<WeakReference<? extends LifecycleOverlay>> list = new LinkedList<>(backStack);
        if (currentOverlayRef != null) {
            list.add(0, currentOverlayRef);
        }
        for (WeakReference<? extends LifecycleOverlay> overlayRef: list) {
            LifecycleOverlay overlay = overlayRef.get();
            if (overlay == null || overlay.isDestroyed()) {
                continue;
            }
            try {
                // Stops at the first live overlay that stays alive on screen off, leaving it and
                // all below it; e.g. [A not alive, B alive, C not alive] finishes A only.
                if (!overlay.isAliveOnScreenOff()) {
                    overlay.finish("screen_off");
                } else {
                    break;
                }
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * Runs synchronously on the calling thread: current first, then each stacked overlay from the
     * head, skipping cleared refs.
     */
    public static void forEachOverlay(Consumer<LifecycleOverlay> consumer) {
        if (getCurrent() != null) {
            consumer.accept(getCurrent());
        }
        ListIterator<WeakReference<? extends LifecycleOverlay>> iterator = backStack.listIterator();
        while (iterator.hasNext()) {
            LifecycleOverlay overlay = iterator.next().get();
            if (overlay != null) {
                consumer.accept(overlay);
            }
        }
    }

    public static String toStringOrEmpty(CharSequence sequence) {
        return sequence == null ? "" : sequence.toString();
    }

    /** 微信来电时关闭 Overlay */
    public static void finishForWechatCall(LifecycleOverlay overlay) {
        if (overlay == null || overlay.isDestroyed()) {
            return;
        }
        overlay.finish("wechat_call");
    }

    /** 统一处理微信来电事件的函数 */
    public static void handleWeChatEvent(AccessibilityEvent event) {
        try {
            // Only events from this package are inspected; any other event goes straight to the
            // current overlay.
            if (event.getPackageName() != null && event.getPackageName().toString().equals("com.tencent.mm")) {
                boolean incomingCall = false;
                if (event.getEventType() == AccessibilityEvent.TYPE_NOTIFICATION_STATE_CHANGED) { // 接收到微信来电通知
                    // A non-Notification or null parcelable throws here; the catch below swallows
                    // it and the event is forwarded as usual.
                    Notification notification = (Notification) event.getParcelableData();
                    incomingCall = notification.category != null && notification.category.equals("call");
                } else if (event.getEventType() == AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED && event.getText() != null) { // 微信来电界面显示
                    // Null text entries become empty strings before both labels are looked for in
                    // the set.
                    Set<String> textSet = event.getText().stream().map(OverlayManager::toStringOrEmpty).collect(Collectors.toSet());
                    incomingCall = textSet.contains("拒绝") && textSet.contains("接听");
                }

                // On a detected call every overlay is finished on the main thread and the event is
                // not forwarded.
                if (incomingCall) {
                    runOnOverlays(OverlayManager::finishForWechatCall);
                    return;
                }
            }
        } catch (Exception ignored) { }
        if (getCurrent() != null) {
            getCurrent().onAccessibilityEvent(event);
        }
    }

    public static void finishOnScreenOff() {
        postToMain(OverlayManager::finishOffScreenOverlays);
    }

    public static void dispatchScreenRotation(int screenRotation) {
        try {
            // The current overlay is notified without a state check, while stacked ones are
            // skipped once destroyed; an exception stops the rest of the dispatch.
            if (getCurrent() != null) {
                getCurrent().onScreenRotationChange(screenRotation);
            }
            LinkedList<WeakReference<? extends LifecycleOverlay>> backStack = getBackStack();
            if (backStack.size() > 0) {
                Iterator<WeakReference<? extends LifecycleOverlay>> iterator = backStack.iterator();
                while (iterator.hasNext()) {
                    LifecycleOverlay overlay = iterator.next().get();
                    if (overlay != null && overlay.getLifecycle().getCurrentState() != Lifecycle.State.DESTROYED) {
                        overlay.onScreenRotationChange(screenRotation);
                    }
                }
            }
        } catch (Exception ignored) { }
    }

    /**
     * Returns the live list, not a copy, so callers such as the destroy observer pop directly from
     * it.
     */
    public static LinkedList<WeakReference<? extends LifecycleOverlay>> getBackStack() {
        return backStack;
    }
    public static void setCurrentOverlayRef(WeakReference<? extends LifecycleOverlay> currentOverlayRef) {
        OverlayManager.currentOverlayRef = currentOverlayRef;
    }

    public static void clearBackStack() {
        // Destroys from a snapshot and then empties the list, so entries whose destruction failed
        // or was skipped are removed too.
        new ArrayList<>(backStack).forEach(OverlayManager::destroyOverlay);
        backStack.clear();
    }

    /**
     * Finish current shown overlay and clear the back stack
     * @param reason reason why calling finish
     */
    public static void finishCurrent(String reason) {
        // Each step has its own try, so a failure finishing the current overlay still clears the
        // stack.
        try { if (getCurrent() != null) { getCurrent().finish(reason); }} catch (Exception ignored) { }
        try { clearBackStack(); } catch (Exception ignored) { }
    }

    /**
     * Finish all overlays and clear the back stack
     */
    public static void finishAndClearAll() {
        // Clears the stack before finishing current, so if the destroy observer fires it finds
        // nothing to reveal; finishCurrent does the reverse order.
        clearBackStack();
        if (getCurrent() != null) {
            getCurrent().finish("finish_and_clear");
        }
    }

    /** get current showing overlay */
    public static LifecycleOverlay getCurrent() {
        // Null when nothing has been made current or its overlay was collected.
        return currentOverlayRef != null ? currentOverlayRef.get() : null;
    }

    /**
     * find specific overlay, current or in the back stack, by its class
     * @param clazz LifecycleOverlay class type to be found
     * @return the first LifecycleOverlay instance
     */
    public static LifecycleOverlay findOverlay(Class<? extends LifecycleOverlay> clazz) {
        LifecycleOverlay overlay;
        // Matches the exact runtime class, not subclasses, and does not check whether the overlay
        // is attached or destroyed.
        if(currentOverlayRef!=null&&currentOverlayRef.get()!=null&&currentOverlayRef.get().getClass().equals(clazz)){
            return currentOverlayRef.get();
        }else if (backStack != null && backStack.size() > 0) {
            Iterator<WeakReference<? extends LifecycleOverlay>> iterator = backStack.iterator();
            while (iterator.hasNext()) {
                overlay = iterator.next().get();
                if (overlay != null && overlay.getClass().equals(clazz)) {
                    return overlay;
                }
            }
        }
        return null;
    }

    /** finish the referenced overlay immediately unless it is already destroyed */
    public static void destroyOverlay(WeakReference<? extends LifecycleOverlay> ref) {
        LifecycleOverlay overlay = ref.get();
        if (overlay != null && !overlay.isDestroyed()) {
            try {
                // markWillDestroy is called before finishImmediate; failures from either are
                // swallowed.
                overlay.markWillDestroy();
                overlay.finishImmediate();
            } catch (Exception ignored) { }
        }
    }
}

/*
 * Runs two overlay stacks side by side. A static one tracks LifecycleOverlay instances through
 * weak references: currentReference is the front overlay and overlayStack holds the ones behind
 * it. An intent is posted to the main thread, and the overlay it names is then reused or created
 * by reflection, while a destroy observer brings the next overlay forward. Accessibility, rotation
 * and screen-off events fan out over this static state. A per-instance stack of ComponentSlot
 * objects shows one Component at a time: a push removes the head's view and attaches the new one
 * only after that view detaches, and a pop re-attaches the slot below.
 */
package pcg.talkbackplus.framework;

import android.accessibilityservice.AccessibilityService;
import android.app.Activity;
import android.app.Notification;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityEvent;

import androidx.annotation.NonNull;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleEventObserver;
import androidx.lifecycle.LifecycleOwner;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.function.Consumer;

import app.util.PermissionUtils;

import pcg.talkbackplus.AssistantService;
import pcg.talkbackplus.TalkbackplusApplication;
import pcg.talkbackplus.directive.DirectiveSideBar;
import pcg.talkbackplus.directive.DirectiveUnlockOverlay;
import com.velsatro.base.overlay.LifecycleOverlay;
import com.velsatro.base.overlay.MessageCallback;
import com.velsatro.base.overlay.ResultListener;

public class ComponentManager {

    /**
     * push and pop act on the head, so index 0 is the overlay covered most recently; collected
     * entries come back as null from get and every loop skips them.
     */
    public static LinkedList<WeakReference<? extends LifecycleOverlay>> overlayStack = new LinkedList<>();
    /**
     * A null field or a cleared reference both mean no overlay is in front.
     */
    public static WeakReference<? extends LifecycleOverlay> currentReference;

    /**
     * These three hooks are empty; calling them has no effect.
     */
    public static void onUserUnlocked() { }
    public static void onScreenOn() { }
    public static void onUserPresent() { }

    /**
     * The front overlay may have been hidden while the screen was off; it is shown again.
     */
    public static void refreshOnScreenOn() {
        LifecycleOverlay overlay = getCurrentOverlay();
        if (overlay != null && !overlay.isDestroyed()) overlay.showWindow();
    }

    public static void dispatchIntent(Context context, Intent intent, ResultListener resultListener, MessageCallback messageCallback) {
        launchOverlayAsync(context, intent, resultListener, messageCallback);
    }

    public static LifecycleOverlay findOverlay(Class<? extends LifecycleOverlay> overlayClass) {
        // The current overlay is checked first, then the stack from its head, and the first match
        // is returned; the match uses exact class equality, so subclasses do not match.
        if (currentReference != null && currentReference.get() != null) {
            if (currentReference.get().getClass().equals(overlayClass))
                return currentReference.get();
        }

        if (overlayStack != null && overlayStack.size() > 0) {
            for (WeakReference<? extends LifecycleOverlay> weakReference : overlayStack) {
                LifecycleOverlay current = weakReference.get();
                if (current != null && current.getClass().equals(overlayClass))
                    return current;
            }
        }

        return null;
    }

    public static String textOf(CharSequence sequence) {
        // Maps null to an empty string so the text set below never contains null.
        return sequence != null ? sequence.toString() : "";
    }

    public static void finishForWechatCall(LifecycleOverlay overlay) {
        // Overlays that are already destroyed are skipped, so finish is not called on them again.
        if (overlay != null && !overlay.isDestroyed()) {
            overlay.finish("wechat_call");
        }
    }

    public static void dispatchAccessibilityEvent(AccessibilityEvent event) {
        try {
            boolean incomingCallLike = false;
            // Only events from this one package are tested: either a notification whose category
            // is "call", or a window-state change whose texts contain both fixed labels.
            if (event.getPackageName() != null && event.getPackageName().toString().equals("com.tencent.mm")) {
                if (event.getEventType() == AccessibilityEvent.TYPE_NOTIFICATION_STATE_CHANGED) {
                    // If the parcelable is null or not a Notification, the exception is swallowed
                    // below and the event goes on to the front overlay as usual.
                    Notification notification = (Notification) event.getParcelableData();
                    incomingCallLike = notification.category != null && notification.category.equals("call");
                } else if (event.getEventType() == AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED && event.getText() != null) {
                    java.util.Set<String> texts = event.getText().stream()
                            .map(ComponentManager::textOf)
                            .collect(java.util.stream.Collectors.toSet());
                    incomingCallLike = texts.contains("拒绝") && texts.contains("接听");
                }
            }
            if (incomingCallLike) {
                // On a match, every overlay is finished in a later main-thread pass, voice output
                // is stopped and the event is not forwarded.
                dispatchToOverlays(ComponentManager::finishForWechatCall);
                DirectiveSideBar.runStopVoice();
                DirectiveUnlockOverlay.postStopVoice();
                return;
            }
        } catch (Exception ignored) {
        }

        // All other events go only to the front overlay, never to the ones behind it.
        if (getCurrentOverlay() != null) {
            getCurrentOverlay().onAccessibilityEvent(event);
        }
    }

    public static void scheduleScreenOffCheck() {
        TalkbackplusApplication.getInstance().postToMain(ComponentManager::finishOverlaysOnScreenOff);
    }

    public static void finishOverlaysOnScreenOff() {
        // Copies the stack so that destroy observers popping overlayStack cannot disturb this
        // loop; putting the current overlay first makes the walk run from front to back.
        java.util.List<WeakReference<? extends LifecycleOverlay>> tracked =
                new java.util.LinkedList<>(overlayStack);
        if (currentReference != null) {
            tracked.add(0, currentReference);
        }

        for (WeakReference<? extends LifecycleOverlay> weakReference : tracked) {
            LifecycleOverlay overlay = weakReference.get();
            if (overlay == null || overlay.isDestroyed()) {
                continue;
            }
            try {
                // The first live overlay that stays alive on screen off ends the walk. For
                // example, if front overlay A is not kept and the stack head B is, A is finished
                // while B and everything behind it are left.
                if (overlay.isAliveOnScreenOff()) {
                    break;
                }
                overlay.finish("screen_off");
            } catch (Exception ignored) {
            }
        }
    }

    public static void dispatchScreenRotation(int rotation) {
        try {
            if (getCurrentOverlay() != null) {
                getCurrentOverlay().onScreenRotationChange(rotation);
            }
            // Stack entries are filtered on the DESTROYED lifecycle state while the current
            // overlay is not; an exception ends the whole dispatch.
            if (overlayStack.size() > 0) {
                for (WeakReference<? extends LifecycleOverlay> weakReference : overlayStack) {
                    LifecycleOverlay current = weakReference.get();
                    if (current != null && current.getLifecycle().getCurrentState() != Lifecycle.State.DESTROYED) {
                        current.onScreenRotationChange(rotation);
                    }
                }
            }
        } catch (Exception ignored) {
        }
    }

    public static void pushOverlayReference(WeakReference<? extends LifecycleOverlay> reference) {
        LifecycleOverlay overlay = reference.get();
        // An overlay that asks to be hidden in the background is hidden before it goes behind.
        if (overlay != null && overlay.isBackHidden()) overlay.hideWindow();
        overlayStack.push(reference);
    }

    public static void startOverlayIntent(Context context, Intent intent) {
        launchOverlayWithResults(context, intent, null);
    }

    public static void launchOverlayWithResults(Context context, Intent intent, ResultListener resultListener) {
        launchOverlayAsync(context, intent, resultListener, null);
    }

    // The same launches under the names the callers use.
    public static void startOverlayForResult(Context context, Intent intent, ResultListener resultListener) {
        launchOverlayWithResults(context, intent, resultListener);
    }

    public static void startOverlayForResult(Context context, Intent intent, ResultListener resultListener, MessageCallback messageCallback) {
        launchOverlayAsync(context, intent, resultListener, messageCallback);
    }

    public static void startOverlayIntentForResult(Context context, Intent intent, ResultListener resultListener) {
        launchOverlayWithResults(context, intent, resultListener);
    }

    public static void showOverlayForResult(Context context, Intent intent, ResultListener resultListener) {
        launchOverlayWithResults(context, intent, resultListener);
    }

    public static void startForResult(Context context, Intent intent, ResultListener resultListener) {
        launchOverlayWithResults(context, intent, resultListener);
    }

    public static void startOverlay(Context context, Intent intent, ResultListener resultListener) {
        launchOverlayWithResults(context, intent, resultListener);
    }

    public static void startComponent(Context context, Intent intent) {
        startOverlayIntent(context, intent);
    }

    /** The overlay in front. */
    public static LifecycleOverlay getTopComponent() {
        return getCurrentOverlay();
    }

    public static void launchOverlayAsync(Context context, Intent intent, ResultListener resultListener, MessageCallback messageCallback) {
        // An intent without an explicit component does nothing; creation is always posted to the
        // main looper, even when called there, so it runs after the current message.
        if (intent == null) return;

        ComponentName componentName = intent.getComponent();
        if (componentName == null) return;

        new android.os.Handler(android.os.Looper.getMainLooper()). post(() -> {
            createAndShowOverlay(context, componentName, resultListener, intent, messageCallback);
        });
    }

    public static void dispatchToOverlays(Consumer<LifecycleOverlay> method){
        // Posted to the main thread; forEachOverlay visits the current overlay first and then the
        // stack head to tail, including destroyed overlays that have not been collected yet.
        TalkbackplusApplication.getInstance().postToMain(()-> forEachOverlay(method));
    }

    public static void forEachOverlay(Consumer<LifecycleOverlay> method) {
        if (getCurrentOverlay() != null) {
            method.accept(getCurrentOverlay());
        }

        for (WeakReference<? extends LifecycleOverlay> weakReference: overlayStack
             ) {
            LifecycleOverlay overlay = weakReference.get();
            if(overlay != null){
                method.accept(overlay);
            }
        }
}


    public static LinkedList getOverlayStack() {
        return overlayStack;
    }

    public static void setCurrentReference(WeakReference reference) {
        currentReference = reference;
    }

    public static void finishStackedOverlays() {
        // Iterates a copy so that anything finishing an overlay can change the live stack safely;
        // the stack is cleared afterwards in any case.
        new ArrayList<>(overlayStack).forEach(ComponentManager::destroyOverlay);
        overlayStack.clear();
    }
    public static void finishAllOverlays() {
        // The stack is emptied before the current overlay finishes, so its destroy observer finds
        // nothing to bring forward and sets the current reference to null.
        finishStackedOverlays();
        if (getCurrentOverlay() != null) {
            getCurrentOverlay().finish("finish_and_clear");
        }
    }

    public static LifecycleOverlay getCurrentOverlay() {
        return currentReference != null ? currentReference.get() : null;
    }

    public static void destroyOverlay(WeakReference<? extends LifecycleOverlay> weakReference) {
        LifecycleOverlay overlay = weakReference.get();
        if (overlay != null && !overlay.isDestroyed()) {
            try {
                // Marked before finishing; errors are swallowed so one failing overlay does not
                // stop the rest from being cleared.
                overlay.markWillDestroy();
                overlay.finishImmediate();
            } catch (Exception ignored) {
            }
        }
    }

    public static void createAndShowOverlay(Context context, ComponentName componentName, ResultListener resultListener, Intent intent, MessageCallback messageCallback) {
        try {
            if (!(context instanceof AccessibilityService) && !(context instanceof Activity)) {
                // Services and activities skip this check; any other context returns silently when
                // PermissionUtils.hasPermission is false.
                if (!PermissionUtils.hasPermission(context)) return;
            }

            // Any failure from here on (unknown class, no Context constructor, failed cast) is
            // swallowed, and nothing is shown.
            Class<?> clazz = Class.forName(componentName.getClassName());

            // If the current overlay is already the requested instance, update its results and return
            if (getCurrentOverlay() != null && getCurrentOverlay().getClass().equals(clazz) && getCurrentOverlay().getDecor().isAttachedToWindow()) {
                // On reuse only the result listener is added; a message callback passed in is
                // dropped.
                if (resultListener != null) getCurrentOverlay().addResultListenerList(resultListener);
                getCurrentOverlay().showWindow();
                return;
            }

            // Search the back stack for an existing instance to bring to front
            for (int i = 0; i < overlayStack.size(); i++) {
                WeakReference<? extends LifecycleOverlay> reference = overlayStack.get(i);
                LifecycleOverlay overlayInStack = reference.get();

                if (overlayInStack != null && overlayInStack.getClass().equals(clazz) && overlayInStack.getDecor().isAttachedToWindow()) {
                    if (getCurrentOverlay() != null) {
                        // The old front goes onto the head of the stack, and the found entry is
                        // then removed by identity, so the shifted index does not matter.
                        pushOverlayReference(currentReference);
                    }

                    overlayStack.remove(reference);
                    setCurrentReference(reference);

                    if (getCurrentOverlay() != null) {
                        getCurrentOverlay().showWindow();
                    }
                    return;
                }
            }

            // Needs a public constructor that takes a single Context.
            LifecycleOverlay newOverlay = (LifecycleOverlay) clazz.getConstructor(Context.class).newInstance(context);
            newOverlay.setIntent(intent);

            if (resultListener != null) {
                newOverlay.addResultListenerList(resultListener);
            }

            if (messageCallback != null) {
                newOverlay.addMessageCallbackList(messageCallback);
            }

            // The overlay is started before the destroy observer below is registered.
            LifecycleOverlay.startOverlay(newOverlay);

            // Acts only if the destroyed overlay is still the current one: the stack head then
            // becomes current and is shown, and an empty stack leaves no current overlay.
            newOverlay.getLifecycle().addObserver(new LifecycleEventObserver() {
                @Override
                public void onStateChanged(@NonNull LifecycleOwner lifecycleOwner, @NonNull Lifecycle.Event event) {
                    if (event.equals(Lifecycle.Event.ON_DESTROY)) {
                        // Removes itself so it runs once per overlay.
                        lifecycleOwner.getLifecycle().removeObserver(this);
                        if (lifecycleOwner == ComponentManager.getCurrentOverlay()) {
                            setCurrentReference(ComponentManager.getOverlayStack().size() > 0 ? (WeakReference<?>) (ComponentManager.getOverlayStack().pop()) : null);
                            if (ComponentManager.getCurrentOverlay() != null) {
                                ComponentManager.getCurrentOverlay().showWindow();
                            }
                        }
                    }
                }
            });

            // The previous front goes behind only if it has not been collected.
            if (currentReference != null && currentReference.get() != null) {
                pushOverlayReference(currentReference);
            }

            currentReference = new WeakReference<>(newOverlay);

            // With FLAG_ACTIVITY_CLEAR_TASK, every overlay behind the new one is destroyed once
            // the new one has become current.
            if ((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) > 0) finishStackedOverlays();
        } catch (Exception e) {
        }
    }

    public static ComponentManager instance;
    public Context context;

    /**
     * The head slot is the visible one; the slots below keep their views but those views are
     * detached.
     */
    public LinkedList<ComponentSlot> componentStack;
    public WindowManager windowManager;
    public LayoutInflater layoutInflater;

    public DisplayMetrics displayMetrics;

    public static ComponentManager getInstance() {
        return instance;
    }

    public ComponentManager(Context c) {
        context = c;
        componentStack = new LinkedList<>();
        windowManager = (WindowManager) c.getSystemService(Context.WINDOW_SERVICE);
        layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    public class ComponentSlot {
        /**
         * Holds the component, its creation bundle and a view created once and reused each time
         * the slot is shown again.
         */
        public Component component;
        public Bundle bundle;
        public View view;
        public View.OnAttachStateChangeListener listener;

        public ComponentSlot(Component comp, Bundle savedInstanceState) {
            component = comp;
            bundle = savedInstanceState;
        }

        public Bundle getBundle() {
            return bundle;
        }

        public Component getComponent() {
            return component;
        }

        public View getView() {
            return view;
        }

        public void dismiss() {
            removeWithCallback(null);
        }

        public void removeWithCallback(Runnable callback) {
            if (getView() != null) {
                // Removes the view through the window manager that added it, falling back to this
                // manager's own.
                if (getComponent().getRefWindowManager() != null) {
                    getComponent().getRefWindowManager().removeView(getView());
                } else {
                    windowManager.removeView(getView());
                }

                if (callback != null) {
                    // The callback runs on detach, and the listener then unregisters itself, so a
                    // later re-attach and detach does not run it again.
                    listener = new View.OnAttachStateChangeListener() {
                        @Override
                        public void onViewAttachedToWindow(View view) {
                        }

                        @Override
                        public void onViewDetachedFromWindow(View view) {
                            callback.run();
                            view.removeOnAttachStateChangeListener(listener);
                            listener = null;
                        }
                    };
                    getView().addOnAttachStateChangeListener(listener);
                }
            }
        }

        public void setView(View v) {
            view = v;
        }

    }

    private void showPushedComponent(Component component, Bundle bundle) {
        attachComponent(component, bundle);
    }

    private void showReplacedComponent(Component component, Bundle bundle) {
        attachComponent(component, bundle);
    }

    public void popComponent() {

        if (componentStack.size() == 0)
            return;
        ComponentSlot slot = componentStack.pop();

        if (slot.getView() != null)
            windowManager.removeView(slot.getView());

        // The slot below is re-attached with its existing view; the popped component receives
        // onDestroy from its detach listener, because its slot is no longer on the stack.
        if (componentStack.size() > 0)
            attachView(componentStack.getFirst());

    }

    public void pushComponentClass(Class<? extends Component> component, Bundle bundle) {
        try {
            // Reflection failures are swallowed and nothing is pushed.
            pushComponentInstance(component.getConstructor(Context.class).newInstance(context), bundle);
        } catch (Exception ignored) {
        }
    }

    public void pushComponentInstance(Component component, Bundle bundle) {
        if (componentStack.size() > 0) {
            // The old slot stays on the stack, so on detach it gets onPause but not onDestroy; the
            // new component attaches only after that detach, so two views are never shown
            // together.
            componentStack.getFirst().removeWithCallback(() -> showPushedComponent(component, bundle));
        } else
            attachComponent(component, bundle);
    }

    public void replaceComponentClass(Class<? extends Component> component, Bundle bundle) {
        try {
            replaceComponentInstance(component.getConstructor(Context.class).newInstance(context), bundle);
        } catch (Exception ignored) {
        }
    }

    public void replaceComponentInstance(Component component, Bundle bundle) {

        if (componentStack.size() > 0) {
            // The old slot is popped before its view is removed, so its detach listener sees it
            // gone and calls onDestroy.
            ComponentSlot slot = componentStack.pop();
            slot.removeWithCallback(() -> showReplacedComponent(component, bundle));
        } else {
            attachComponent(component, bundle);
        }

    }

    /** The visible component, or null with none. */
    public Component getCurrentComponent() {
        return componentStack.isEmpty() ? null : componentStack.getFirst().getComponent();
    }

    public boolean isTopComponent(Component component) {
        if (componentStack.size() == 0)
            return false;
        return componentStack.getFirst().getComponent() == component;
    }

    public void updateComponentLayoutParams(Component component, WindowManager.LayoutParams layoutParams) {
        if (component == null)
            throw new NullPointerException("组件不能为空");

        // On an empty stack getFirst throws NoSuchElementException; the component must also be the
        // head slot, or a RuntimeException is thrown.
        ComponentSlot slot = componentStack.getFirst();

        if (slot == null || slot.getComponent() != component)
            throw new RuntimeException("组件必须处于激活状态");
        component.setLayoutParams(layoutParams);
        windowManager.updateViewLayout(slot.getView(), component.getLayoutParams());
    }


    public void attachComponent(Component component, Bundle bundle) {
        ComponentSlot slot = new ComponentSlot(component, bundle);

        component.setComponentManager(this);
        // The manager is set before onCreate, so navigation calls work from onCreate onward.
        component.onCreate(bundle);

        attachView(slot);
        componentStack.push(slot);

    }

    public void attachView(ComponentSlot slot) {
        // Must run on the main thread, or IllegalThreadStateException is thrown.
        if (Thread.currentThread() != Looper.getMainLooper().getThread()) {
            throw new IllegalThreadStateException("必须在主线程渲染UI");
        }

        Component component = slot.getComponent();
        View view = slot.getView();

        if (view == null) {
            view = component.onCreateView(layoutInflater, slot.getBundle());
            slot.setView(view);

            // Listeners are added only when the view is first created, so re-attaching a slot
            // after a pop does not add them twice.
            view.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
                @Override
                public void onViewAttachedToWindow(View view) {
                    component.onResume();
                }

                @Override
                public void onViewDetachedFromWindow(View view) {
                    component.onPause();
                    // Pause always happens on detach, but destroy only when the slot has left the
                    // stack, as after a pop, a replace or a clear.
                    if (!componentStack.contains(slot))
                        component.onDestroy();
                }
            });

            view.setOnTouchListener((v, event) -> {
                return dispatchTouch(component, v, event);
            });
        }

        WindowManager.LayoutParams layoutParams = component.getLayoutParams();

        // An Activity context gets an attached-dialog window; a running accessibility service with
        // a component that expects an accessibility overlay uses the service's window manager;
        // otherwise an application overlay window is used. The chosen manager is recorded for
        // later removal.
        if (getContext() instanceof Activity) {
            layoutParams.type = WindowManager.LayoutParams.TYPE_APPLICATION_ATTACHED_DIALOG;
            component.setRefWindowManager(windowManager);
            windowManager.addView(view, layoutParams);
        } else if (AssistantService.getInstance() != null && AssistantService.isServiceEnabled(context) && component.getExpectedOverlayType() == WindowManager.LayoutParams.TYPE_ACCESSIBILITY_OVERLAY) {
            layoutParams.type = component.getExpectedOverlayType();
            component.setRefWindowManager(AssistantService.getInstance().getWindowManager());
            AssistantService.getInstance().getWindowManager().addView(view, layoutParams);
        } else {
            layoutParams.type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
            component.setRefWindowManager(windowManager);

            windowManager.addView(view, layoutParams);
        }
    }

    public static boolean dispatchTouch(Component component, View view, MotionEvent event) {
        return component.onTouchEvent(event);
    }

    public void clearComponents() {
        // Also empties the static overlay stack.
        finishStackedOverlays();

        if (componentStack.size() == 0)
            return;

        ComponentSlot last = componentStack.pop();
        // Only the head slot has an attached view, so it is dismissed and gets onDestroy through
        // its detach listener; the slots below get onDestroy directly.
        last.dismiss();

        while (componentStack.size() > 0)
            componentStack.pop().getComponent().onDestroy();
    }

    /**
     * 删除所有组件并销毁组件管理器
     */
    public void destroyAllComponents() {
        // The current overlay is finished first, then the stacked overlays, and then the component
        // slots.
        if (getCurrentOverlay() != null) {
            getCurrentOverlay().finish("component_manage_destroy");
        }

        finishStackedOverlays();
        clearComponents();
    }

    public Context getContext() {
        return context;
    }

    public Rect getScreenSize() {
        // Real metrics, including system bars, are read once and cached, so later calls return the
        // same width and height.
        if (displayMetrics == null) {
            displayMetrics = new DisplayMetrics();
            windowManager.getDefaultDisplay().getRealMetrics(displayMetrics);
        }
        return new Rect(0, 0, displayMetrics.widthPixels, displayMetrics.heightPixels);
    }
}

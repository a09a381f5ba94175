package app.core;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.lang.ref.WeakReference;

import org.greenrobot.eventbus.EventBus;

import accessibility.AccessibilityController;
import accessibility.IAppController;
import accessibility.IAutomationCallback;
import accessibility.IOverlayMessageCallback;
import accessibility.IOverlayResultCallback;
import component.MainApplicationApi;
import event.Event;
import pcg.talkbackplus.AssistantService;
import pcg.talkbackplus.CoreService;
import pcg.talkbackplus.TalkbackplusApplication;

/**
 * The main process's component: it tracks the app's top activity and reaches the accessibility
 * side through the CoreService binder (AccessibilityController). Before that binder is connected
 * a call does nothing and a query answers as if the service were off.
 */
public class MainApplicationImp implements MainApplicationApi, ServiceConnection {
    public final TalkbackplusApplication app;
    public volatile AccessibilityController controller;
    public WeakReference<Activity> topActivity = new WeakReference<>(null);
    public Application.ActivityLifecycleCallbacks monitor;
    public boolean bound;

    interface Call<T> {
        T run(AccessibilityController controller) throws Exception;
    }

    public MainApplicationImp(TalkbackplusApplication app) {
        this.app = app;
    }

    public final <T> T call(Call<T> call, T fallback) {
        AccessibilityController c = controller;
        if (c == null) return fallback;
        try {
            return call.run(c);
        } catch (Exception e) {
            return fallback;
        }
    }

    public final void send(Call<?> call) {
        call(call, null);
    }

    /** Keeps the app's resumed activity as the top one, dropping it when it is destroyed. */
    public MainApplicationImp initMonitor() {
        monitor = new Application.ActivityLifecycleCallbacks() {
            @Override public void onActivityCreated(@NonNull Activity a, @Nullable Bundle b) { }
            @Override public void onActivityStarted(@NonNull Activity a) { }
            @Override public void onActivityResumed(@NonNull Activity a) { topActivity = new WeakReference<>(a); }
            @Override public void onActivityPaused(@NonNull Activity a) { }
            @Override public void onActivityStopped(@NonNull Activity a) { }
            @Override public void onActivitySaveInstanceState(@NonNull Activity a, @NonNull Bundle b) { }
            @Override public void onActivityDestroyed(@NonNull Activity a) {
                if (topActivity.get() == a) topActivity = new WeakReference<>(null);
            }
        };
        app.registerActivityLifecycleCallbacks(monitor);
        return this;
    }

    /** Binds the accessibility side once credential storage is available. */
    public void setup() {
        if (!bound) {
            bound = app.bindService(new Intent(app, CoreService.class), this, Context.BIND_AUTO_CREATE);
        }
    }

    public void start() {
        send(c -> { c.start(); return null; });
    }

    public void stopHandler() {
        if (monitor != null) app.unregisterActivityLifecycleCallbacks(monitor);
        if (bound) app.unbindService(this);
        bound = false;
        controller = null;
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        controller = service == null ? null : AccessibilityController.Stub.asInterface(service);
        // the accessibility side's events (CoreService.dispatchEvent) come back on this process's bus
        send(c -> { c.registerListener(new IAppController.Stub() {
            @Override public String getRequestId() { return ""; }
            @Override public void sendEvent(String action, Bundle bundle) { EventBus.getDefault().post(new Event<>(action, bundle)); }
            @Override public void sendSetting(String action) { }
        }); return null; });
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        controller = null;
    }

    @Override
    public Activity getActivity() {
        return topActivity.get();
    }

    @Override
    public Activity getForegroundActivity() {
        Activity activity = topActivity.get();
        return activity != null && !activity.isFinishing() && activity.hasWindowFocus() ? activity : null;
    }

    @Override
    public void bindRemote(Intent intent, IOverlayResultCallback resultCallback, IOverlayMessageCallback messageCallback) {
        send(c -> { c.startActivity(intent, resultCallback, messageCallback); return null; });
    }

    @Override
    public int getServiceState() {
        return call(AccessibilityController::getState, AssistantService.STATE_IDLE);
    }

    @Override
    public int getState() {
        return getServiceState();
    }

    @Override
    public int getRemoteState() {
        return call(AccessibilityController::getMode, 0);
    }

    @Override
    public int getTaskCount() {
        return isShortcutExecuting() ? 1 : 0;
    }

    @Override
    public boolean isServiceActive() {
        return getServiceState() == AssistantService.STATE_RUNNING;
    }

    @Override
    public boolean isShortcutExecuting() {
        return call(AccessibilityController::isActive, false);
    }

    @Override
    public boolean isRemoteReady() {
        return call(AccessibilityController::isConnected, false);
    }

    @Override
    public boolean isRemoteRunning() {
        return call(AccessibilityController::isRunning, false);
    }

    @Override
    public void reloadRemoteLib() {
        send(c -> { c.connect(); return null; });
    }

    @Override
    public void stop() {
        send(c -> { c.stop(); return null; });
    }

    @Override
    public void startRecording() {
        send(c -> { c.requestWithResult(null); return null; });
    }

    @Override
    public void dispatchBundle(Bundle bundle) {
        send(c -> { c.handleEvent(bundle); return null; });
    }

    @Override
    public void dispatchDirective(int inputType, String text, Bundle data, IOverlayResultCallback callback) {
        send(c -> { c.performAction(inputType, text, data, callback); return null; });
    }

    @Override
    public void startOverlayWithCallback(int type, Bundle data, IOverlayResultCallback callback) {
        send(c -> { c.notifyEvent(type, data, callback); return null; });
    }

    @Override
    public void showVoiceSidebar(Bundle data, IOverlayResultCallback callback) {
        send(c -> { c.sendRequest(data, callback); return null; });
    }

    @Override
    public void showFloatBall(Bundle data) {
        send(c -> { c.applyConfig(data); return null; });
    }

    @Override
    public void wakeUp(Bundle bundle) {
        send(c -> { c.updateConfig(bundle); return null; });
    }

    @Override
    public void awake(Bundle bundle) {
        wakeUp(bundle);
    }

    @Override
    public void showToast(String text) {
        send(c -> { c.unbind(text); return null; });
    }

    @Override
    public void showMessage(String text) {
        showToast(text);
    }

    @Override
    public void announce(String text) {
        showToast(text);
    }

    @Override
    public void sendTextToOverlay(String text) {
        send(c -> { c.unregisterPackage(text); return null; });
    }

    @Override
    public void sendTextToOverlayType(int type, String text) {
        send(c -> { c.notifyText(type, text); return null; });
    }

    @Override
    public void sendTextToVoiceOverlay(String text) {
        send(c -> { c.removeWatch(text); return null; });
    }

    @Override
    public void runShortcut(String shortcutJson, Bundle extras, IAutomationCallback callback) {
        send(c -> { c.requestAction(shortcutJson, extras, callback); return null; });
    }

    @Override
    public void performShortcut(String shortcutJson, Bundle extras, IAutomationCallback callback) {
        runShortcut(shortcutJson, extras, callback);
    }

    /** Settings reach the accessibility side as a bundle naming what changed. */
    public final void sendSetting(String name, Bundle values) {
        Bundle bundle = values == null ? new Bundle() : new Bundle(values);
        bundle.putString("setting", name);
        send(c -> { c.setConfig(bundle); return null; });
    }

    public final void sendSetting(String name, String value) {
        Bundle bundle = new Bundle();
        bundle.putString("value", value);
        sendSetting(name, bundle);
    }

    @Override
    public void notifyVoiceInputStarted() {
        sendSetting("voice_input_started", (Bundle) null);
    }

    @Override
    public void loadPreferenceContextLib() {
        sendSetting("context_lib", (Bundle) null);
    }

    @Override
    public void onConfigChanged(String key) {
        sendSetting("config", key);
    }

    @Override
    public void onSettingChanged(String key) {
        sendSetting("setting", key);
    }

    @Override
    public void onServerConfigChanged() {
        sendSetting("server_config", (Bundle) null);
    }

    @Override
    public void updateSetting(Bundle bundle) {
        sendSetting("update", bundle);
    }

    @Override
    public void setMacAddress(String mac) {
        sendSetting("mac_address", mac);
    }

    @Override
    public void setAssistantEnabled(boolean enabled) {
        sendSetting("assistant_enabled", String.valueOf(enabled));
    }

    @Override
    public void setGuideStarted(boolean started) {
        sendSetting("guide_started", String.valueOf(started));
    }

    @Override
    public void setGuideSourcePage(String page) {
        sendSetting("guide_source_page", page);
    }

    @Override
    public void setTrackerPage(String page) {
        sendSetting("tracker_page", page);
    }
}

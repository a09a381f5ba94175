package app.core;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.accessibility.AccessibilityEvent;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import org.greenrobot.eventbus.EventBus;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import action.ActionController;
import app.accessibility2.AccessibilityHost;
import app.accessibility3.ScreenStateReceiver;
import app.accessibility3.VoiceServiceController;
import app.automation.PlaybackController;
import app.monitor.ClipboardMonitor;
import app.shortcut.RpaManager;
import component.AccApplicationApi;
import event.Event;
import pcg.talkbackplus.AssistantService;
import pcg.talkbackplus.CoreService;
import pcg.talkbackplus.TalkbackplusApplication;
import pcg.talkbackplus.directive.AppRecommender;
import pcg.talkbackplus.directive.InputDispatcher;
import pcg.talkbackplus.framework.ComponentManager;
import pcg.talkbackplus.shortcut.DefaultShortcutExecutor;
import pcg.talkbackplus.shortcut.ShortcutExecuteOverlay;
import pcg.talkbackplus.shortcut.automation.AutoBatteryManager;
import pcg.talkbackplus.shortcut.record.RecordOverlay;
import scanner.ui.QuickPanelOverlay;

/**
 * The ":acc" process's component, where the accessibility service runs: it tracks that process's
 * top activity and whether the service runs a shortcut, gives the service its parts (shortcut
 * executor, voice monitor, copy monitor) and hands the service's events on to the shortcut
 * runner, the overlays (ComponentManager), the copy monitor and the app recommender.
 */
public class ApplicationImp implements AccApplicationApi, AssistantService.Parts, AccApplicationApi.Controller {
    public final TalkbackplusApplication app;
    public volatile String topActivityName;
    public volatile boolean started;
    public int mode;
    public Application.ActivityLifecycleCallbacks monitor;
    public AssistantService service;
    public ClipboardMonitor clipboardMonitor;
    public AppRecommender appRecommender;
    public AutoBatteryManager autoBatteryManager;
    public InputDispatcher inputDispatcher;
    public String panelLeaveBy;
    /** The action library (action.ActionController) once the service made it. */
    public action.ScreenMonitor screenMonitor;
    public ScreenStateReceiver screenReceiver;
    /** Settings the main process sent (AccessibilityController.setConfig), by name. */
    public final Bundle config = new Bundle();
    public final Set<String> packages = ConcurrentHashMap.newKeySet();

    public ApplicationImp(TalkbackplusApplication app) {
        this.app = app;
    }

    public ApplicationImp init() {
        monitor = new Application.ActivityLifecycleCallbacks() {
            @Override public void onActivityCreated(@NonNull Activity a, @Nullable Bundle b) { }
            @Override public void onActivityStarted(@NonNull Activity a) { }
            @Override public void onActivityResumed(@NonNull Activity a) { topActivityName = a.getClass().getName(); }
            @Override public void onActivityPaused(@NonNull Activity a) { }
            @Override public void onActivityStopped(@NonNull Activity a) { }
            @Override public void onActivitySaveInstanceState(@NonNull Activity a, @NonNull Bundle b) { }
            @Override public void onActivityDestroyed(@NonNull Activity a) {
                if (a.getClass().getName().equals(topActivityName)) topActivityName = null;
            }
        };
        app.registerActivityLifecycleCallbacks(monitor);
        AssistantService.parts = this;
        AssistantService running = AssistantService.getInstance();
        if (running != null) attach(running);
        return this;
    }

    @Override
    public void attach(AssistantService service) {
        this.service = service;
        attachActionController(service);
        service.shortcutManager = new DefaultShortcutExecutor(service);
        service.screenMonitor = new VoiceServiceController(service);
        clipboardMonitor = new ClipboardMonitor(service);
        ComponentManager.instance = new ComponentManager(service);
        if (autoBatteryManager != null) autoBatteryManager.stopListening();
        autoBatteryManager = new AutoBatteryManager(service);
        autoBatteryManager.startListening();
    }

    @Override
    public void onAccessibilityEvent(AccessibilityEvent event) {
        AccessibilityHost store = RpaManager.getCurrentStore();
        if (store != null && store.getExecutor() != null) store.getExecutor().onAccessibilityEvent(event);
        ComponentManager.dispatchAccessibilityEvent(event);
        if (clipboardMonitor != null) clipboardMonitor.onAccessibilityEvent(event);
        if (appRecommender != null) appRecommender.onAccessibilityEvent(event);
        if (screenMonitor != null) screenMonitor.onAccessibilityEvent(event);
    }

    @Override
    public boolean onKeyEvent(KeyEvent event) {
        return screenMonitor != null && screenMonitor.onKeyEvent(event);
    }

    /**
     * The service's action library (the context engine, else the built-in tap controller): made
     * and started when the service connects, and given the screen's broadcasts as its lifecycle
     * (screen on: onPause, off: onStop, present: onResume, unlocked: onUserPresent; the pairing
     * ActionController's pocket handling reads them in).
     */
    public void attachActionController(AssistantService service) {
        if (screenMonitor != null) screenMonitor.onDestroy();
        screenMonitor = new ActionController(service);
        screenMonitor.onCreate();
        screenMonitor.onServiceConnected(service);
        screenMonitor.initLoader();
        screenMonitor.prepareLibrary();
        if (screenReceiver != null) return;
        screenReceiver = new ScreenStateReceiver(service, new pcg.talkbackplus.ScreenStateReceiver.ScreenStateListener() {
            @Override public void onScreenOn() { if (screenMonitor != null) screenMonitor.onPause(); }
            @Override public void onScreenOff() { if (screenMonitor != null) screenMonitor.onStop(); }
            @Override public void onUserPresent() { if (screenMonitor != null) screenMonitor.onResume(); }
            @Override public void onUserUnlocked() { if (screenMonitor != null) screenMonitor.onUserPresent(); }
        });
        screenReceiver.appContext.registerReceiver(screenReceiver, screenReceiver.getActionFilter());
    }

    @Override
    public void openQuickPanel(Bundle bundle) {
        if (service == null) return;
        Intent intent = new Intent(service, QuickPanelOverlay.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        if (bundle != null) intent.putExtras(bundle);
        ComponentManager.startOverlayIntent(service, intent);
    }

    @Override
    public void onConfigChanged(String key) {
        if (screenMonitor != null) screenMonitor.onPreferenceChanged(key);
        dispatch(new Event<>("MESSAGE_ON_CONFIG_CHANGED", key));
    }

    @Override
    public void reloadScenes() {
        if (screenMonitor != null) screenMonitor.prepareLibrary();
        dispatch(new Event<>("MESSAGE_ON_SCENES_RELOAD"));
    }

    @Override
    public void finishAllComponents() {
        ComponentManager.finishAllOverlays();
    }

    @Override
    public void dispatchBundle(Bundle bundle) {
        if (service == null) return;
        Intent intent = new Intent(service, RecordOverlay.class);
        if (bundle != null) intent.putExtras(bundle);
        ComponentManager.startOverlayIntent(service, intent);
    }

    @Override
    public void dispatch(Event<?> event) {
        EventBus.getDefault().post(event);
    }

    /** Through CoreService's active callback, taps under the names the main process's screens read. */
    @Override
    public void dispatchEvent(String name, Bundle args) {
        CoreService core = CoreService.getInstance();
        if (core != null) core.dispatchEvent("action.taptap.action".equals(name) ? "MESSAGE_ON_TAP_TAP"
                : "action.toptap.action".equals(name) ? "MESSAGE_ON_TOP_TAP" : name, args);
    }

    @Override
    public void onPanelLeave(String leaveBy) {
        panelLeaveBy = leaveBy;
    }

    @Override
    public AppRecommender getAppRecommender() {
        if (appRecommender == null) appRecommender = new AppRecommender(app);
        return appRecommender;
    }

    @Override
    public InputDispatcher getInputDispatcher() {
        if (inputDispatcher == null) inputDispatcher = new InputDispatcher(app);
        return inputDispatcher;
    }

    @Override
    public Controller getController() {
        return this;
    }

    /** A setting names itself under "setting" and carries its value under "value". */
    @Override
    public void setConfig(Bundle bundle) {
        if (bundle == null) return;
        String name = bundle.getString("setting");
        if (name == null) return;
        config.putBundle(name, bundle);
        if ("context_lib".equals(name)) {
            reloadScenes();
        } else {
            onConfigChanged(name);
        }
    }

    @Override
    public void addPackage(String pkg) {
        if (pkg != null) packages.add(pkg);
    }

    @Override
    public void clearTarget(String pkg) {
        removePackage(pkg);
    }

    @Override
    public void removePackage(String pkg) {
        if (pkg != null) packages.remove(pkg);
    }

    @Override
    public void connect() {
        reloadScenes();
    }

    @Override
    public action.ScreenMonitor getScreenMonitor() {
        return screenMonitor;
    }

    @Override
    public DataChannel getDataChannel() {
        return data -> {
            CoreService core = CoreService.getInstance();
            if (core != null && data != null) core.dispatchEvent(data.getString("type"), data);
        };
    }

    @Override
    public void scheduleTask(long delayMs, Bundle extras, PlaybackController.PlaybackListener listener) {
        if (service == null || extras == null || extras.getString("shortcut") == null) return;
        String json = extras.getString("shortcut");
        service.getTaskManager().executeDelayed(() -> service.getShortcutManager().executeShortcut(
                new com.google.gson.Gson().fromJson(json, com.velsatro.rpa.model.Shortcut.class), extras, listener), delayMs);
    }

    public void onResume() {
        mode = AssistantService.isServiceEnabled(app) ? AssistantService.STATE_RUNNING : AssistantService.STATE_IDLE;
    }

    @Override
    public void start() {
        started = true;
        onResume();
    }

    public void release() {
        if (AssistantService.parts == this) AssistantService.parts = null;
        if (monitor != null) app.unregisterActivityLifecycleCallbacks(monitor);
        if (screenMonitor != null) screenMonitor.onDestroy();
        if (screenReceiver != null) screenReceiver.appContext.unregisterReceiver(screenReceiver);
        screenReceiver = null;
        if (autoBatteryManager != null) autoBatteryManager.stopListening();
        autoBatteryManager = null;
        started = false;
    }

    @Override
    public int getTaskCount() {
        return ComponentManager.findOverlay(ShortcutExecuteOverlay.class) != null ? 1 : 0;
    }

    @Override
    public int getMode() {
        // the service's state, as the main process compares it (TalkbackplusApplication.getAssistantMode)
        return service != null ? service.getState() : mode;
    }

    @Override
    public long getTime() {
        return System.currentTimeMillis();
    }

    @Override
    public String getTopActivityName() {
        return topActivityName;
    }

}

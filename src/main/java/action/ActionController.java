/*
 * Loads a gesture and context library, or falls back to a built-in tap controller, and routes the
 * library's action results to the handlers registered for each action name. prepareLibrary either
 * asks a ContextLibLoader to check for an update, with handleUpdateStatus then reloading it on a
 * dedicated HandlerThread, or calls startBinding(true) to wire the built-in TapController
 * directly. After a reload, bindLibrary fills actionHandlers, and onAction sends each ActionResult
 * to the handlers listed under its action string. Function switches and angle thresholds go to the
 * loader as Bundles through sendToLoader, which holds one bundle until bindLibrary marks the
 * library ready. The updating flag and lastUpdateTime stop preparations from overlapping.
 */
package action;

import android.accessibilityservice.AccessibilityService;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.UserManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.accessibility.AccessibilityEvent;

import com.velsatro.shared.communicate.result.ActionResult;
import com.velsatro.shared.communicate.result.ContextResult;
import com.velsatro.shared.communicate.status.Heartbeat;

import util.ListUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.atomic.AtomicBoolean;

import app.util.EventReporter;
import app.util.LocalConfigManager;

import app.log.LogManager;

import contextloader.ContextLibLoader;

import tap.TapAction;
import tap.TapController;

import app.service.ConfigStore;

import org.json.JSONException;
import org.json.JSONObject;

import pcg.talkbackplus.AssistantService;
import pcg.talkbackplus.FingerPrintReceiver;

public class ActionController implements ScreenMonitor {
    /**
     * Static, so every instance shares it: maps a preference key to the function name sent to the
     * loader. onCreate fills it, and syncFunctionSwitches and onPreferenceChanged read it.
     */
    public static HashMap<String, String> preferences = new HashMap<>();

    public final String logTag = "ActionControllerImp";
    public Context context;
    /**
     * Maps an action string to the monitors that receive it. It stays empty until startBinding or
     * bindLibrary fills it, so onAction drops any action that arrives before then.
     */
    public Map<String, List<ScreenMonitor>> actionHandlers;
    public ScreenMonitor actionLibrary;
    public ScreenMonitor closeAction;
    public UserManager userManager;
    /**
     * Holds the last bundle sent while the loader was not ready; bindLibrary forwards it once and
     * then clears it.
     */
    public Bundle pendingBundle = null;
    /**
     * bindLibrary sets this after registering handlers, and restartLibrary clears it when it
     * unloads the engine, which makes sendToLoader hold bundles again.
     */
    public boolean libraryReady = false;
    /**
     * Created on the first update check that ends in status 0 or 2, and reused after that;
     * restartLibrary and bindLibrary both run on its looper.
     */
    public HandlerThread workerThread = null;
    public long lastUpdateTime = 0;
    /**
     * True while a preparation is running; prepareLibrary starts no second one unless
     * lastUpdateTime is more than a minute old.
     */
    public AtomicBoolean updating = new AtomicBoolean(false);

    public ContextLibLoader loaderManager;
    public PocketModeHandler pocketHandler;

    public ActionController(Context context) {
        this.context = context;
        this.actionHandlers = new HashMap<>();
        this.userManager = (UserManager) context.getSystemService(Context.USER_SERVICE);
        this.pocketHandler = new PocketModeHandler();
    }

    /**
     * Receives the result of checkAndUpdate. Statuses 0 and 2 both restart the library on the
     * worker thread, but only 0 records it as loaded. Status 1 only logs and leaves updating set,
     * so prepareLibrary stays blocked until its one-minute timeout. Status 3 binds the built-in
     * controller, and any other value only clears updating.
     */
    private void handleUpdateStatus(Integer status) {
        switch (status) {
            case 2:
                LogManager.log(Log.INFO, logTag, "TYPE_CONTEXT_LIB_INFO", "check status fail!");
                // status 2 continues on the same path as success
            case 0:
                LogManager.log(Log.INFO, logTag, "TYPE_CONTEXT_LIB_INFO", "check status success!");
                LocalConfigManager.putBoolean2("preference_context_lib_loaded", status == 0);
                if (workerThread == null) {
                    LogManager.log(Log.INFO, logTag, "TYPE_CONTEXT_LIB_INFO", "create context lib thread!");
                    workerThread = new HandlerThread("context lib thread");
                    workerThread.start();
                    LogManager.log(Log.INFO, logTag, "TYPE_CONTEXT_LIB_INFO", "start context lib thread!");
                }
                // The restart, with its 200 ms pause and engine load, runs on the worker looper
                // rather than on the thread that completed the update future.
                new Handler(workerThread.getLooper()).post(this::restartLibrary);
                break;
            case 1:
                LogManager.log(Log.INFO, logTag, "TYPE_CONTEXT_LIB_INFO", "check status in progress");
                break;
            case 3:
                LogManager.log(Log.INFO, logTag, "TYPE_CONTEXT_LIB_INFO", "check status error!");
                startBinding(true);
                updating.set(false);
                LocalConfigManager.putBoolean2("preference_context_lib_loaded", false);
                break;
            default:
                updating.set(false);
        }
    }

    /**
     * Destroys the current library, unloads and reloads the engine, pushes settings, then queues
     * bindLibrary through startBinding(false). updating is cleared only when all of this succeeds,
     * so an exception leaves the flag to the one-minute timeout in prepareLibrary.
     */
    private void restartLibrary() {
        try {
            if (actionLibrary != null) {
                actionLibrary.onDestroy();
            }
            if (loaderManager != null) {
                LogManager.log(Log.INFO, logTag, "TYPE_CONTEXT_LIB_INFO", "stopping existing loader manager");
                loaderManager.unloadEngine();
                libraryReady = false;
            }
            Thread.sleep(200);
            LogManager.log(Log.INFO, logTag, "TYPE_CONTEXT_LIB_INFO", "start context action library");
            loaderManager.loadEngine();
            // libraryReady is false at this point, so sendToLoader holds these bundles in
            // pendingBundle, each replacing the one before. bindLibrary sends every setting again
            // once the library is ready.
            refreshSettings();
            LogManager.log(Log.INFO, logTag, "TYPE_CONTEXT_LIB_INFO", "end start context action library");
            // Posts bindLibrary to the same worker looper, so it runs only after this method
            // returns.
            startBinding(false);
            updating.set(false);
        } catch (Exception e) {
            EventReporter.reportException("TYPE_CONTEXT_LIB_INFO", logTag, "exception when start context action library:" + e.getMessage(), e, null, null);
            e.printStackTrace();
        }
    }

    /**
     * Runs on the worker looper. Registers the tap library under both tap action names and the
     * close handler under the close action, replacing any earlier lists. It then forwards the held
     * bundle, marks the library ready, and resends every setting so the loader gets the full
     * state.
     */
    private void bindLibrary() {
        try {
            actionLibrary = new TapAction(context);
            closeAction = new CloseActionHandler(context);
            actionLibrary.onCreate();
            actionHandlers.put("action.taptap.action", ListUtils.listOf(new ScreenMonitor[]{actionLibrary}));
            actionHandlers.put("action.toptap.action", ListUtils.listOf(new ScreenMonitor[]{actionLibrary}));
            actionHandlers.put("action.close.action", ListUtils.listOf(new ScreenMonitor[]{closeAction}));
            if (pendingBundle != null) {
                loaderManager.onCustomEvent(pendingBundle);
                pendingBundle = null;
            }
            libraryReady = true;
            refreshSettings();

        } catch (Exception e) {
            EventReporter.reportException("TYPE_CONTEXT_LIB_INFO", logTag, "exception when start binding" + e.getMessage(), e, null, null);
            e.printStackTrace();
        }
    }

    /**
     * Exceptions thrown by one handler are discarded, so the remaining handlers in the same list
     * still run.
     */
    private void dispatchAction(ActionResult actionResult, ScreenMonitor handler) {
        try {
            handler.onAction(actionResult);
        } catch (Exception e) {

        }
    }

    /**
     * Takes the loader as an argument so that onDestroy can pass the reference it captured before
     * posting.
     */
    private void stopLoader(ContextLibLoader loader) {
        if (loader != null) {
            LogManager.log(Log.INFO, logTag, "TYPE_CONTEXT_LIB_INFO", "onDestroy, stopping loader manager");
            loader.unloadEngine();
        }
    }

    /**
     * Writes the entry under the key prefix_key; for example, prefix "sensor" and key "acc" give
     * "sensor_acc". If the put fails, it is logged and the entry is skipped.
     */
    private void putTimestamp(JSONObject map, String prefix, String key, Long timestamp) {
        try {
            map.put(prefix + "_" + key, timestamp);
        } catch (JSONException e) {
            LogManager.log(Log.ERROR, logTag, "TYPE_CONTEXT_LIB_INFO", "exception:" + e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * A null map adds nothing; otherwise each entry becomes a separate top-level field of object.
     */
    public final void putTimestamps(Map<String, Long> map, JSONObject object, String prefix) {
        if (map == null) {
            return;
        }
        map.forEach((k, v) -> {
            putTimestamp(object, prefix, k, v);
        });
    }

    /**
     * Splits the function names in preferences by their enabled state and sends them in one
     * SwitchFunction bundle. An empty group leaves its key out, so with every function enabled the
     * bundle has no DisableFunctions list.
     */
    public final void syncFunctionSwitches() {
        ArrayList<String> enableFunctions = new ArrayList<>();
        ArrayList<String> disableFunctions = new ArrayList<>();
        for (Map.Entry<String, String> en : preferences.entrySet()) {
            boolean enabled = LocalConfigManager.isActionEnabled(en.getValue());
            if (enabled) {
                enableFunctions.add(en.getValue());
            } else {
                disableFunctions.add(en.getValue());
            }
        }
        Bundle bundle = new Bundle();
        bundle.putString("type", "SwitchFunction");
        if (!enableFunctions.isEmpty()) {
            bundle.putStringArrayList("EnableFunctions", enableFunctions);
        }
        if (!disableFunctions.isEmpty()) {
            bundle.putStringArrayList("DisableFunctions", disableFunctions);
        }
        sendToLoader(bundle);
    }

    /**
     * Sends the down and up thresholds in radians as two bundles of type plus float value. The
     * second send rewrites type and value in the same Bundle object.
     */
    public final void syncThresholds() {
        ConfigStore configStore = new ConfigStore(context);

        new StringBuilder().append("down").append(configStore.getDownThreshold());
        new StringBuilder().append("up ").append(configStore.getUpThreshold());

        Bundle bundle = new Bundle();
        bundle.putString("type", "downThreshold");
        bundle.putFloat("value", configStore.getDownThresholdRadians());
        sendToLoader(bundle);

        bundle.putString("type", "upThreshold");
        bundle.putFloat("value", configStore.getUpThresholdRadians());
        sendToLoader(bundle);
    }

    public final void refreshSettings() {
        syncFunctionSwitches();
        syncThresholds();
    }

    /**
     * With isBuiltin true, it runs onDestroy, clears the handler map and registers a TapController
     * for the two tap actions only, so the close action then has no handler. With false, it posts
     * bindLibrary to the worker thread, which must already exist.
     */
    public void startBinding(boolean isBuiltin) {
        new StringBuilder().append("start binding, useBuiltin:").append(isBuiltin);
        LogManager.log(Log.INFO, logTag, "TYPE_CONTEXT_LIB_INFO", "start binding, useBuiltin:" + isBuiltin);
        if (isBuiltin) {
            onDestroy();
            actionHandlers.clear();
            actionLibrary = new TapController(context);
            actionLibrary.onCreate();
            actionHandlers.put("action.taptap.action", ListUtils.listOf(new ScreenMonitor[]{actionLibrary}));
            actionHandlers.put("action.toptap.action", ListUtils.listOf(new ScreenMonitor[]{actionLibrary}));
        } else {
            new Handler(workerThread.getLooper()).post(this::bindLibrary);
        }
    }

    /**
     * Runs at most once per stored flag: the flag is cleared before the service check, so a
     * pending launch is dropped while the assistant service is disabled.
     */
    public final void checkFingerprintLaunch() {
        boolean unlockLaunch = LocalConfigManager.getBoolean2("need_fingerprint_unlock_launch", false);
        if (unlockLaunch) {
            LocalConfigManager.putBoolean2("need_fingerprint_unlock_launch", false);
            boolean enabled = AssistantService.isServiceEnabled(context);
            if (!enabled) {
                return;
            }
            Intent intent = new Intent();
            FingerPrintReceiver.dispatchTapEvent(AssistantService.getInstance(), intent);
        }
    }

    /**
     * Passes every key to the library, and resends the function switches only for mapped
     * preference keys or the tap guide key.
     */
    @Override
    public void onPreferenceChanged(String key) {
        if (actionLibrary != null) {
            actionLibrary.onPreferenceChanged(key);
        }
        if (preferences.containsKey(key) || key.equals("preference_in_tap_guide")) {
            syncFunctionSwitches();
        }
    }

    @Override
    public void onPause() {
        if (actionLibrary != null) { actionLibrary.onPause(); }
        if (pocketHandler != null) { pocketHandler.onScreenOn(); }

        if (loaderManager != null) {
            loaderManager.onStop();
            refreshSettings();
        }
    }

    /**
     * Sends at once only when a loader exists and bindLibrary has marked it ready. Otherwise the
     * bundle goes into pendingBundle, replacing any earlier one, so only the latest waits.
     */
    @Override
    public void sendToLoader(Bundle bundle) {
        if (loaderManager != null && libraryReady) {
            loaderManager.onCustomEvent(bundle);
        } else {
            pendingBundle = bundle;
        }
    }

    /**
     * The fingerprint launch check runs here only after the user has unlocked, while onUserPresent
     * runs it every time.
     */
    @Override
    public void onResume() {
        if (actionLibrary != null) { actionLibrary.onResume(); }
        if (pocketHandler != null) { pocketHandler.onUserPresent(); }

        if (userManager.isUserUnlocked()) {
            checkFingerprintLaunch();
        }
    }

    @Override
    public void onStop() {
        if (actionLibrary != null) { actionLibrary.onStop(); }
        if (pocketHandler != null) { pocketHandler.onScreenOff(); }

        if (loaderManager != null) {
            loaderManager.onInterrupt();
        }
    }

    @Override
    public synchronized void onCustomEvent(String key, String value) {
        if (actionLibrary != null) { actionLibrary.onCustomEvent(key, value); }
    }

    @Override
    public void onNotify(String event) {
        if (actionLibrary != null) { actionLibrary.onNotify(event); }
    }

    @Override
    public synchronized void onLibraryMessage(String message) {
        if (actionLibrary != null) { actionLibrary.onLibraryMessage(message); }
    }

    @Override
    public void onUserPresent() {
        if (actionLibrary != null) { actionLibrary.onUserPresent(); }
        if (pocketHandler != null) { pocketHandler.onUserUnlocked(); }
        checkFingerprintLaunch();
    }

    @Override
    public void onServiceConnected(AccessibilityService accessibilityService) {

    }

    /**
     * Returns true whatever the loader does with the event.
     */
    @Override
    public boolean onAccessibilityEvent(AccessibilityEvent event) {
        if (loaderManager != null) { loaderManager.onAccessibilityEvent(event); }
        return true;
    }

    @Override
    public boolean onKeyEvent(KeyEvent event) {
        if (loaderManager != null) { loaderManager.onKeyEvent(event); }
        return true;
    }

    /**
     * Looks up handlers by the action string and ignores unknown actions. For example,
     * action.close.action reaches CloseActionHandler only after bindLibrary, not after a built-in
     * binding.
     */
    @Override
    public void onAction(ActionResult actionResult) {
        new StringBuilder().append("on action:").append(actionResult.getAction());
        List<ScreenMonitor> handlers = actionHandlers.getOrDefault(actionResult.getAction(), null);
        if (handlers == null) {
            return;
        }
        handlers.forEach(handler -> dispatchAction(actionResult, handler));
    }

    /**
     * Context results go only to the pocket handler, never to actionHandlers.
     */
    @Override
    public void onContext(ContextResult contextResult) {
        new StringBuilder().append("on context:").append(contextResult.getContext());
        if (pocketHandler != null) {
            pocketHandler.onContextResult(contextResult);
        }
    }

    /**
     * Repeated calls write the same four entries again, so the shared map ends up unchanged.
     */
    @Override
    public void onCreate() {
        if (pocketHandler != null) { pocketHandler.onCreate(); }

        preferences.put("preference_top_tap_open", "TopTapAction");
        preferences.put("preference_tap_tap_open", "TapTapAction");
        preferences.put("preference_pocket_mode_enable", "InPocketContext");
        preferences.put("preference_close_top_open_directive_voice", "CloseAction");
    }

    /**
     * When a worker thread exists, the engine is unloaded on it using the loader captured now, and
     * loaderManager is kept. Without a worker thread, the loader is unloaded on the common
     * ForkJoinPool and the field is cleared first, so later calls see no loader.
     */
    @Override
    public void onDestroy() {
        try {
            if (actionLibrary != null) {
                actionLibrary.onDestroy();
            }
            if (workerThread != null) {
                ContextLibLoader loader = loaderManager;
                if (workerThread.isAlive()) {
                    new Handler(workerThread.getLooper()).post(() -> {
                        stopLoader(loader);
                    });
                }
            } else if (loaderManager != null) {
                ContextLibLoader loader = loaderManager;
                loaderManager = null;
                CompletableFuture.runAsync(() -> {
                    loader.unloadEngine();
                });
            }
            if (pocketHandler != null) {
                pocketHandler.onDestroy();
            }
        } catch (Exception e) {
            LogManager.log(Log.ERROR, logTag, "TYPE_CONTEXT_LIB_INFO", "exception in onDestroy:" + e.getMessage());
            updating.set(false);
            e.printStackTrace();
        }
    }

    /**
     * Builds a diagnostic string. It returns a fixed message when the loader or heartbeat is
     * missing. Otherwise it returns JSON with the version, alive and total futures such as "3/5",
     * the heartbeat timestamp, and each component's timestamps flattened under prefixes such as
     * action_ or sensor_.
     */
    @Override
    public String getStatus() {
        if (loaderManager == null) {
            return "loaderManager is null";
        }
        Heartbeat heartbeat = loaderManager.getHeartbeat();
        if (heartbeat == null) {
            return "heartBeat is null";
        }
        try {
            JSONObject object = new JSONObject();
            object.put("version", ContextLibLoader.version);
            object.put("futures", heartbeat.getAliveFutureCount() + "/" + heartbeat.getFutureCount());
            object.put("timestamp", heartbeat.getTimestamp());
            putTimestamps(heartbeat.getLastActionAliveTimestamp(), object, "action");
            putTimestamps(heartbeat.getLastActionTriggerTimestamp(), object, "action_trigger");
            putTimestamps(heartbeat.getLastCollectorAliveTimestamp(), object, "collector");
            putTimestamps(heartbeat.getLastContextAliveTimestamp(), object, "context");
            putTimestamps(heartbeat.getLastContextTriggerTimestamp(), object, "context_trigger");
            putTimestamps(heartbeat.getLastSensorGetTimestamp(), object, "sensor");
            return object.toString();
        } catch (JSONException e) {
            LogManager.log(Log.ERROR, logTag, "TYPE_CONTEXT_LIB_INFO", "exception in get heartbeat: " + e.getMessage());
            e.printStackTrace();
            return "json convert invalid";
        }
    }

    @Override
    public void prepareLibrary() {
        try {
            boolean useScenePackage = LocalConfigManager.getBoolean2("preference_use_scene_package", true);
            new StringBuilder().append("preparing context lib, is updating:").append(updating.get())
                    .append(", useScenePackage:").append(useScenePackage);
            LogManager.log(Log.INFO, logTag, "TYPE_CONTEXT_LIB_INFO", "preparing context lib, is updating:" + updating.get() + ", useScenePackage:" + useScenePackage);
            // an update flag older than one minute is treated as stale
            if (System.currentTimeMillis() - lastUpdateTime > 60 * 1000) {
                updating.set(false);
                LogManager.log(Log.INFO, logTag, "TYPE_CONTEXT_LIB_INFO", "updating timeout, set isUpdating to false");
            }
            if (updating.get()) {
                LogManager.log(Log.INFO, logTag, "TYPE_CONTEXT_LIB_INFO", "still in updating");
                return;
            }
            // The flag is claimed before the async check starts. For example, a second call 30 s
            // later returns early, while one 61 s later clears the flag and goes ahead;
            // handleUpdateStatus or restartLibrary clears it normally.
            updating.set(true);
            lastUpdateTime = System.currentTimeMillis();
            if (useScenePackage) {
                if (loaderManager == null) {
                    loaderManager = new ContextLibLoader(this.context, this, this);
                }
                // handleUpdateStatus runs when the future completes, on the thread that completes
                // it.
                loaderManager.checkAndUpdate().thenAccept(this::handleUpdateStatus);
            }
            else {
                // With the scene package turned off, the built-in controller is bound at once on
                // the calling thread.
                startBinding(true);
                updating.set(false);
            }

            LogManager.log(Log.INFO, logTag, "TYPE_CONTEXT_LIB_INFO", "end on create");
        } catch (Exception e) {
            LogManager.log(Log.ERROR, logTag, "TYPE_CONTEXT_LIB_INFO", "exception in on create: " + e.getMessage());
            updating.set(false);
            e.printStackTrace();
        }
    }

    /**
     * Creates the loader if needed and extracts its assets, without loading the engine or binding
     * handlers.
     */
    @Override
    public void initLoader() {
        if (loaderManager == null) {
            loaderManager = new ContextLibLoader(this.context, this, this);
        }
        loaderManager.extractAssetsIfMissing();
    }

    @Override
    public void reloadBuiltin() {
        startBinding(true);
    }
}

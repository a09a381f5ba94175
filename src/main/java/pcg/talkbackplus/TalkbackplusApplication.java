/*
 * Process-wide application object that starts the app differently in the main process and in the
 * ':acc' accessibility process, and exposes shared services through a static instance. onCreate
 * first runs core setup: crash handler, database migration, local config and API clients. It then
 * builds this process's component and registers a ScreenStateReceiver. Full setup through
 * onUserUnlocked runs at once if the device is already unlocked; otherwise it waits for an unlock
 * or user-present broadcast, and the initialized flag keeps it to one run. initSdks runs only when
 * the policy-agreed flag is set, and creates the network monitor and location tracker that
 * requestLocation and onTerminate use.
 */
package pcg.talkbackplus;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.UserManager;
import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.core.os.ConfigurationCompat;
import androidx.core.os.LocaleListCompat;
import androidx.preference.PreferenceManager;

import com.amap.api.location.AMapLocationClient;
import com.velsatro.widget.DialogOverlay;

import accessibility.IOverlayMessageCallback;
import accessibility.IOverlayResultCallback;

import app.analytics.TrackerManager;
import app.emit.BufferOption;
import app.network.EmitMethod;

import app.api.ApiClient;
import app.api.LogApiClient;
import app.api.ScannerApiClient;

import app.util.DeviceUtils;
import app.util.EventReporter;
import app.util.LocalConfigManager;
import app.util.RomInfo;
import app.util.WeChatHelper;

import component.AccApplicationApi;
import app.core.ApplicationImp;
import app.shortcut.RpaManager;
import component.MainApplicationApi;
import app.core.MainApplicationImp;

import app.service.ConfigStore;

import consent.ConsentManager;

import crash.CrashReporter;
import crashsdk.CrashSdk;

import location.DefaultLocationTracker;
import location.LocationTracker;

import app.log.InfoProvider;
import app.log.LogManager;

import model.LocationResult;
import model.LocationResultBase;

import app.registry.DeviceIdProvider;

import app.sensor.LocationService;

import nfc.shortcut.AppInitializer;

import app.accessibility3.CrashInfoCollector;
import app.accessibility3.InitCallback;
import app.accessibility3.PermissionStatusCollector;

import pcg.talkbackplus.directive.DirectiveManager;
import pcg.talkbackplus.framework.ComponentManager;
import com.velsatro.base.overlay.OverlayResult;
import com.velsatro.base.overlay.MessageCallback;
import com.velsatro.base.overlay.ResultListener;

import schedule.SystemSettings;

import util.ListUtils;

import java.io.File;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.concurrent.CompletableFuture;
import java.util.stream.Collectors;

public class TalkbackplusApplication extends Application implements Thread.UncaughtExceptionHandler, Handler.Callback,
        DeviceIdProvider {
    /**
     * Assigned near the end of onCreate, after the components; until then getInstance and the
     * static component getters return null.
     */
    public static volatile TalkbackplusApplication instance;

    public static boolean ready;

    public final int version = 1;

    public ScreenStateReceiver screenReceiver;

    public MainApplicationImp mainComponent;
    public ApplicationImp accComponent;
    public NetworkMonitor networkMonitor;
    public DefaultLocationTracker locationClient;

    /**
     * Set by initCrashReporting once the crash SDK has started, so that setup runs at most once
     * per process.
     */
    public boolean sdkInitialized;
    /**
     * Set at the end of onUserUnlocked; the screen listener checks it so that later unlock or
     * user-present broadcasts do not repeat setup.
     */
    public boolean initialized;
    public boolean suspended;
    /**
     * Wall-clock millis of the last non-null fresh location fix. It is 0 until the first fix, so
     * the first unforced requestLocation always takes the fresh path.
     */
    public long lastLocationTime;

    public Handler mainHandler;
    /**
     * The handler that was installed before initCore replaced it; uncaughtException hands every
     * crash on to it.
     */
    public Thread.UncaughtExceptionHandler defaultCrashHandler;
    public ConfigStore serverConfig;
    public DirectiveManager directiveManager;

    public boolean isSdkInitialized() {
        return sdkInitialized;
    }

    public UserManager userManager;

    public static boolean isReady() {
        return ready;
    }

    public static void markNotReady() {
        ready = false;
    }

    public static void markReady() {
        ready = true;
    }

    /**
     * Null when this process built no such component; dispatchIntent, getAssistantMode and
     * getAssistantState use these nulls to pick the process-specific path.
     */
    public static AccApplicationApi getAccComponentApi() {
        return getInstance() == null ? null
                : TalkbackplusApplication.getInstance().accComponent;
    }

    public static MainApplicationApi getMainComponentApi() {
        return getInstance() == null ? null
                : TalkbackplusApplication.getInstance().mainComponent;
    }

    /**
     * Compares the running process name with the package name, so a process whose name carries a
     * ':' suffix does not count as main.
     */
    public boolean isMainProcess() {
        return getCurrentProcessName().equals(getPackageName());
    }

    public boolean isAccProcess() {
        return "com.velsatro.scanner:acc".equals(getCurrentProcessName());
    }

    public boolean isScreenLocked() {
        KeyguardManager km = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);
        return km.isKeyguardLocked();
    }

    /**
     * Returns false until onCreate has assigned userManager.
     */
    public boolean isUserUnlocked() {
        return userManager != null && userManager.isUserUnlocked();
    }

    /**
     * Moves the database from the default credential-protected location into device-protected
     * storage, where it can be opened before the user unlocks. The move happens only when the old
     * file exists and the new one does not, so calls after the first move do nothing.
     */
    public final void migrateDatabase() {
        String dbName = "velsatro";
        File oldDb = getDatabasePath(dbName);
        // DeviceProtected
        Context deviceContext = createDeviceProtectedStorageContext();
        File newDb = deviceContext.getDatabasePath(dbName);
        Log.d("TalkbackplusApplication", "old db file:" + oldDb);
        Log.d("TalkbackplusApplication", "new db file:" + newDb);
        if (oldDb != null && oldDb.exists() && (newDb == null || !newDb.exists())) {
            boolean done = deviceContext.moveDatabaseFrom(
                    this, dbName
            );
            Log.d("TalkbackplusApplication", "move database:" + done);

            // initCore calls this method before its own LocalConfigManager.init, so the config
            // store may not be ready yet at this point.
            if (!LocalConfigManager.isInitialized()) {
                LocalConfigManager.init(this);
            }
            LocalConfigManager.putBoolean2("need_train", false);
        }
    }

    /**
     * Full setup for when user storage is available. It first prepares this process's component,
     * then starts the SDKs only if the policy-agreed flag is set. initialized becomes true either
     * way, so the screen listener does not call this again after an unlock that happened without
     * agreement.
     */
    public final void onUserUnlocked() {
        boolean isMainProcess = isMainProcess();
        if (isMainProcess) {
            mainComponent.setup();
        } else if (isAccProcess()) {
            accComponent.onResume();
        }
        if (needsTraining()) {
            initSdks();
        }
        initialized = true;
    }

    /**
     * Drops the task silently when onCreate has not yet created the handler.
     */
    public void postToMain(Runnable task) {
        if (getMainHandler() != null) {
            getMainHandler().post(task);
        }
    }

    public void postToMainDelayed(Runnable task, long delayMillis) {
        if (getMainHandler() != null) {
            getMainHandler().postDelayed(task, delayMillis);
        }
    }

    public final void saveAppName() {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString("appName", "Scanner");
        editor.apply();
    }

    /**
     * Registers three trackers from one mutable map, and each reset call sees the map as it stands
     * at that moment. 'ScanTracker' gets every automatic tracking option off. The lifecycle
     * tracker gets lifecycle tracking on. The install tracker gets install tracking on, lifecycle
     * tracking off and base64 encoding on. The collector URI is the server's atw ws URL plus
     * '/track/0.1', so serverConfig must already be set.
     */
    public final void initTracker() {
        Map<String, Object> configuration = new HashMap<>();
        configuration.put("context", getApplicationContext());
        configuration.put("namespace", "ScanTracker");
        configuration.put("collectorUri", serverConfig.getAtwWsUrl() + "/track/0.1");
        configuration.put("emitMethod", EmitMethod.POST);
        configuration.put("foregroundTimeout", 30);
        configuration.put("backgroundTimeout", 60);
        configuration.put("emitRange", 500);
        configuration.put("threadPoolSize", 20);
        configuration.put("bufferOption", BufferOption.Single);
        configuration.put("byteLimitPost", 52000);
        configuration.put("byteLimitGet", 52000);
        configuration.put("appid", "拍拍助手");
        configuration.put("base64config", false);
        configuration.put("sessionContext", false);
        configuration.put("applicationContext", true);
        configuration.put("platformContext", true);
        configuration.put("geolocationContext", true);
        configuration.put("screenContext", false);
        configuration.put("screenviewTracking", false);
        configuration.put("lifecycleTracking", false);
        configuration.put("installTracking", false);
        configuration.put("exceptionTracking", false);

        TrackerManager.resetTracker(configuration);

        configuration.put("lifecycleTracking", true);
        configuration.put("namespace", "Scanner-lifecycleTracker");

        TrackerManager.resetTracker(configuration);

        configuration.put("installTracking", true);
        configuration.put("lifecycleTracking", false);
        configuration.put("base64config", true);
        configuration.put("namespace", "Scanner-installTracker");

        TrackerManager.resetTracker(configuration);
    }

    public void sendIntent(Intent intent, ResultListener listener) {
        dispatchIntent(intent, listener, null);
    }

    /**
     * In the main process the intent goes through the main component's remote binding. In other
     * processes it is handed straight to the accessibility service when that service is enabled;
     * if it is not enabled, nothing is sent and the listener is never called.
     */
    public void dispatchIntent(
            Intent intent, ResultListener listener,
            MessageCallback callback
    ) {
        if (getMainComponentApi() != null) {
            getMainComponentApi().bindRemote(
                    intent, new IOverlayResultCallback.OverlayResultCallbackStub() {
                        static void dispatchResult(
                                ResultListener listener,
                                OverlayResult result
                        ) {
                            if (listener != null) listener.onResult(result);
                        }

                        @Override
                        public void onResult(OverlayResult result) {
                            // Results are re-posted to the main looper, so the listener always
                            // runs on the main thread; messages in the second stub are passed on
                            // the calling thread instead.
                            getMainHandler().post(() -> dispatchResult(listener, result));
                        }
                    }, new IOverlayMessageCallback.OverlayMessageCallbackStub() {
                        @Override
                        public void onMessage(int object, Bundle data) {
                            if (callback != null) callback.onMessage(object, data);
                        }
                    }
            );
        } else {
            if (AssistantService.isServiceEnabled(this)) {
                ComponentManager.dispatchIntent(
                        AssistantService.getInstance(), intent, listener,
                        callback
                );
            }
        }
    }

    /**
     * Stamps lastLocationTime only for a non-null fix, so a null result does not open a new
     * 60-second cache window.
     */
    private LocationResult cacheLocation(LocationResultBase location) {
        if (location != null) {
            lastLocationTime = System.currentTimeMillis();
        }
        return (LocationResult) location;
    }

    public static boolean isLocationPair(Pair pair) {
        return LocationService.class.getName().equals(pair.first);
    }

    /**
     * Without force, a request within 60 000 ms of the last fix is answered from the tracker's
     * cached 'Location' result; a fix stamped at t=100 000 serves requests up to t=159 999.
     * Otherwise the method checks fine-location permission and the location setting. It then
     * returns the pending future of the tracker request registered under LocationService's class
     * name, mapped through cacheLocation. Each check that fails completes the future
     * exceptionally. If any call inside throws, the exception is swallowed and the future is
     * returned without being completed here.
     */
    public CompletableFuture<LocationResult> requestLocation(boolean force) {
        CompletableFuture<LocationResult> locationResult = new CompletableFuture<>();
        try {
            if (!force &&
                    System.currentTimeMillis() - lastLocationTime < 60 * 1000) {
                locationResult.complete(
                        (LocationResult) getLocationClient().getLatestResults()
                                .get("Location")
                );
                return locationResult;
            }

            if (ContextCompat.checkSelfPermission(this,
                    Manifest.permission.ACCESS_FINE_LOCATION
            ) != PackageManager.PERMISSION_GRANTED) {
                locationResult.completeExceptionally(
                        new IllegalAccessException("no ACCESS_FINE_LOCATION permission")
                );
                return locationResult;
            }
            if (!DeviceUtils.isLocationEnabled(this)) {
                locationResult.completeExceptionally(
                        new IllegalStateException("location service is disabled")
                );
                return locationResult;
            }

            if (getLocationClient() != null) {
                // Requests are matched on their first element against LocationService's class
                // name, and the second element of the first match is cast to the location future.
                List<Pair> locations =
                        getLocationClient().getRequests()
                                .stream()
                                .filter(TalkbackplusApplication::isLocationPair)
                                .collect(Collectors.toList());
                if (locations.size() > 0) {
                    return ((CompletableFuture<LocationResultBase>) locations.get(0).second)
                            .thenApply(this::cacheLocation);
                }
                locationResult.completeExceptionally(new NoSuchElementException());
            } else {
                locationResult.completeExceptionally(new NoSuchFieldException());
            }
        } catch (Exception e) {
        }
        return locationResult;
    }

    @Override
    public String getDeviceIdString() {
        return DeviceUtils.getDeviceId();
    }

    @Override
    public String getAndroidId() {
        return DeviceUtils.getAndroidId();
    }

    @Override
    public String getAlternativeDeviceId() {
        // Returns null when no value is stored.
        return LocalConfigManager.getString("alternative_device_id", null);
    }

    @Override
    public String getOldChannel() {
        return LocalConfigManager.getString("old_channel_num", "huawei");
    }

    @Override
    public String getChannel() {
        return "huawei";
    }

    @Override
    public String getUid() {
        return LocalConfigManager.getString("uid", "");
    }

    @Override
    public boolean handleMessage(@NonNull Message msg) {
        // Message 1 kills the main process, but only while the keyguard is locked; onUserPresent
        // and onTerminate remove any pending message 1. Returning false lets the handler's own
        // handleMessage run as well.
        switch (msg.what) {
            case 1:
                if (isMainProcess() && isScreenLocked()) {
                    android.os.Process.killProcess(android.os.Process.myPid());
                }
                break;
            default:
                break;
        }
        return false;
    }

    /**
     * Reports the previous run's foreground session from preferences: onTerminate writes
     * killAppTime, and a non-zero value means a session is pending. Duration is (killAppTime -
     * fore_time) / 1000 seconds, so 10 000 and 70 000 give 60.0. It is tracked only when the saved
     * state is 'fore' and neither the guide flag nor the battery flag is set.
     */
    public final void reportLifecycle() {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        SharedPreferences.Editor editor = sharedPreferences.edit();
        String foreOrBack = sharedPreferences.getString("fore_or_back_tag", "Unknown");
        boolean guideTag = sharedPreferences.getBoolean("guide_tag", false);
        boolean batteryTag = sharedPreferences.getBoolean("battery_tag", false);
        long foreTime = sharedPreferences.getLong("fore_time", 0L);
        long killAppTime = sharedPreferences.getLong("killAppTime", 0L);
        boolean albumTag = sharedPreferences.getBoolean("album_tag", false);

        if (killAppTime != 0L) {
            Map<String, Object> extraMap = new HashMap<>();
            extraMap.put("start_time", foreTime);
            extraMap.put("end_time", killAppTime);
            Double duration = ((double) killAppTime - foreTime) / 1000;
            if (!guideTag && !batteryTag) {
                if (foreOrBack.equals("fore")) {
                    TrackerManager.trackUiEvent("Scanner-lifecycleTracker", "2", "BASE", "duration", duration.toString(), extraMap);
                }
            }
            if (albumTag) {
                editor.remove("album_tag");
            }
            // Clearing the timestamp keeps the next start from reporting the same session twice.
            editor.remove("killAppTime");
        }
        // guide_tag is cleared on every call, even when no session is pending.
        if (guideTag) {
            editor.remove("guide_tag");
        }
        editor.apply();
    }

    /**
     * In the main process this returns the remote's state. In the :acc process it returns running
     * when isServiceEnabled holds, RESULT_NONE when the service is enabled only in settings, and
     * idle otherwise. With neither component it returns RESULT_FAILED.
     */
    public int getAssistantMode() {
        if (getMainComponentApi() != null) {
            return getMainComponentApi().getRemoteState();
        } else if (getAccComponentApi() != null) {
            return AssistantService.isServiceEnabled(this) ?
                    AssistantService.STATE_RUNNING :
                    AssistantService.isEnabledInSettings(this) ?
                            AssistantService.RESULT_NONE :
                            AssistantService.STATE_IDLE;
        }
        return AssistantService.RESULT_FAILED;
    }

    /**
     * Returns the current component's task count, or 0 when neither component exists.
     */
    public int getAssistantState() {
        if (getMainComponentApi() != null) {
            return getMainComponentApi().getTaskCount();
        } else if (getAccComponentApi() != null) {
            return getAccComponentApi().getTaskCount();
        }
        return 0;
    }

    public DirectiveManager getDirectiveManager() {
        return directiveManager;
    }

    public void setSuspended(boolean suspended) {
        this.suspended = suspended;
    }

    public static AssistantService getAssistantService() {
        return AssistantService.getInstance();
    }

    /** The accessibility service's screen capture, or null while the service is not running. */
    public static AssistantService.Capturer getScreenCapture() {
        AssistantService service = AssistantService.getInstance();
        return service == null ? null : service.getCapturer();
    }

    @Override
    public void onCreate() {
        // Application.getProcessName exists only from API 28, so older devices skip this log line.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            String processName = Application.getProcessName();
            Log.d("TalkbackplusApplication", "process name:" + processName);
        }
        super.onCreate();

        userManager = (UserManager) getApplicationContext().getSystemService(USER_SERVICE);

        directiveManager = new DirectiveManager(this);

        // Runs before everything below: it installs the crash handler and initializes
        // LocalConfigManager, which onUserUnlocked reads through needsTraining.
        initCore();

        serverConfig = new ConfigStore(this);
        // initialize API client at first
        ApiClient.initialize(this, serverConfig.getServerUrl(), new InitCallback(this));
        // the shortcut engine: its page store for the sync (main) and its executor for replay (:acc)
        RpaManager.initialize(this, null, null);

        if (isMainProcess()) {
            mainComponent = new MainApplicationImp(this);
            mainComponent.initMonitor();
        } else if (isAccProcess()) {
            accComponent = new ApplicationImp(this);
            accComponent.init();
        }

        // Published only after the component fields are assigned, so the static getters see the
        // finished assignments.
        instance = this;
        // The application itself is the callback, so messages sent to this handler reach
        // handleMessage.
        mainHandler = new Handler(Looper.getMainLooper(), this);
        screenReceiver = new ScreenStateReceiver(this);
        screenReceiver.setListener(new ScreenStateReceiver.ScreenStateListener() {
            static void dismissDialogOverlays() {
                DialogOverlay.dismissAll();
            }

            @Override
            public void onUserUnlocked() {
                ComponentManager.onUserUnlocked();
                if (getDirectiveManager() != null) {
                    getDirectiveManager().resetUnlockState();
                }
                // Runs deferred setup when onCreate found the device still locked; the flag
                // prevents a second run.
                if (!initialized) {
                    runDeferredInit(TalkbackplusApplication.this);
                }
            }

            @Override
            public void onScreenOn() {
                ComponentManager.onScreenOn();
                ComponentManager.refreshOnScreenOn();
            }

            @Override
            public void onScreenOff() {
                ComponentManager.scheduleScreenOffCheck();
                if (getDirectiveManager() != null) {
                    getDirectiveManager().onScreenOff();
                }

                // Dismissal is posted to the main thread so overlay dialogs are closed on the UI
                // thread.
                TalkbackplusApplication.this.postToMain(
                        () -> dismissDialogOverlays()
                );
                // Location updates pause only when the screen goes off with the keyguard engaged;
                // onUserPresent resumes them.
                if (isScreenLocked()) {
                    if (locationClient != null) locationClient.pause();
                }
            }

            @Override
            public void onUserPresent() {
                ComponentManager.onUserPresent();
                if (getDirectiveManager() != null) {
                    getDirectiveManager().onScreenLocked();
                }
                Log.d("TalkbackplusApplication", "screen unlock, user unlock: " + userManager.isUserUnlocked());
                // Setup also requires the user manager to report the user unlocked, since a
                // user-present broadcast alone does not guarantee it.
                if (!initialized && userManager.isUserUnlocked()) {
                    runDeferredInit(TalkbackplusApplication.this);
                }
                if (locationClient != null) locationClient.resume();
                if (mainHandler != null) {
                    mainHandler.removeMessages(1);
                }
            }
        });
        screenReceiver.register();
        // Covers a process that starts after unlock, when no unlock broadcast will follow; in
        // every other case setup waits for the listener above.
        if (!isScreenLocked() && userManager.isUserUnlocked()) {
            onUserUnlocked();
        }

        // Only logs each activity lifecycle step at error level.
        registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(@NonNull Activity activity, @Nullable Bundle savedInstanceState) {
                Log.e("TalkbackplusApplication", "onActivityCreated: " + activity);
            }

            @Override
            public void onActivityPaused(@NonNull Activity activity) {
                Log.e("TalkbackplusApplication", "onActivityPaused: " + activity);
            }

            @Override
            public void onActivityStopped(@NonNull Activity activity) {
                Log.e("TalkbackplusApplication", "onActivityStopped: " + activity);
            }

            @Override
            public void onActivityStarted(@NonNull Activity activity) {
                Log.e("TalkbackplusApplication", "onActivityStarted: " + activity);
            }

            @Override
            public void onActivityDestroyed(@NonNull Activity activity) {
                Log.e("TalkbackplusApplication", "onActivityDestroyed: " + activity);
            }

            @Override
            public void onActivitySaveInstanceState(@NonNull Activity activity, @NonNull Bundle outState) {
                Log.e("TalkbackplusApplication", "onActivitySaveInstanceState: " + activity);
            }

            @Override
            public void onActivityResumed(@NonNull Activity activity) {
                Log.e("TalkbackplusApplication", "onActivityResumed: " + activity);
            }
        });
    }

    @Override
    public void onTerminate() {
        super.onTerminate();

        AppInitializer.shutdown();

        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        SharedPreferences.Editor editor = sharedPreferences.edit();
        // Read and then cleared by reportLifecycle during the next initSdks.
        editor.putLong("killAppTime", Calendar.getInstance().getTimeInMillis());
        editor.apply();

        if (screenReceiver != null) {
            screenReceiver.unregister();
        }

        if (networkMonitor != null) {
            networkMonitor.turnOff();
            networkMonitor = null;
        }
        if (locationClient != null) {
            locationClient.release();
            locationClient = null;
        }

        if (isMainProcess()) {
            mainComponent.stopHandler();
        } else if (isAccProcess()) {
            accComponent.release();
        }

        mainComponent = null;
        accComponent = null;

        // Drops any pending message 1 so the process-kill check cannot fire after teardown.
        if (mainHandler != null) {
            mainHandler.removeMessages(1);
        }
    }

    public Handler getMainHandler() {
        return mainHandler;
    }

    /**
     * Scans running processes for this pid. If none matches, it returns an empty string, and both
     * isMainProcess and isAccProcess are then false.
     */
    public final String getCurrentProcessName() {
        int pid = android.os.Process.myPid();
        ActivityManager am = (ActivityManager) getApplicationContext().getSystemService(Context.ACTIVITY_SERVICE);
        String processName = "";
        for (ActivityManager.RunningAppProcessInfo process : am.getRunningAppProcesses()) {
            if (process.pid == pid) {
                processName = process.processName;
            }
        }
        return processName;
    }

    /**
     * Returns the segment after the first ':' of the process name, such as 'acc' for the
     * accessibility process and '' for the main process; initSdks uses it as the tracker namespace
     * suffix.
     */
    public final String getSubProcessName() {
        String processName = getCurrentProcessName();
        if (processName != null) {
            String[] names = processName.split(":");
            if (names.length > 1) {
                return names[1];
            }
        }
        return "";
    }

    public LocationTracker getLocationClient() {
        return locationClient;
    }

    public Activity getCurrentActivity() {
        return mainComponent != null ? mainComponent.getActivity() : null;
    }

    public static TalkbackplusApplication getInstance() {
        return instance;
    }

    /**
     * Reports the crash, marks the accessibility service failed and disables it, then blocks on
     * join until the event report completes. Exceptions raised here are swallowed, and the
     * previous default handler always runs afterwards in finally.
     */
    @Override
    public void uncaughtException(@NonNull Thread t, @NonNull Throwable e) {
        try {
            CrashReporter.postException(e);

            if (AssistantService.getInstance() != null) {
                AssistantService.getInstance().markFailed(e);
                AssistantService.getInstance().disableSelf();
            }

            EventReporter.reportException(
                    "TYPE_CRASH",
                    "TalkbackplusApplication",
                    "",
                    e,
                    t,
                    new CrashInfoCollector().uploadCrashLog(
                            1, "CRASH", e.getMessage(),
                            Log.getStackTraceString(e)
                    )
            ).join();
        } catch (Exception ex) {
        } finally {
            if (defaultCrashHandler != null) {
                defaultCrashHandler.uncaughtException(t, e);
            }
        }
    }

    /**
     * Starts SDKs and services in a fixed order inside one try block, so any exception skips every
     * later step and is swallowed. The location tracker is created last, which leaves
     * getLocationClient null until a run completes without error.
     */
    public void initSdks() {
        try {
            if (isMainProcess()) {
                DeviceUtils.getAndroidId();
            }
            ConsentManager.getInstance().isPolicyChecked(this);
            LogApiClient.init(this);

            initCrashReporting();
            AMapLocationClient.updatePrivacyShow(this, true, true);
            AMapLocationClient.updatePrivacyAgree(this, true);
            if (isMainProcess()) {
                mainComponent.start();
            } else if (isAccProcess()) {
                accComponent.start();
            }

            SystemSettings.start(this);
            saveAppName();

            // The suffix is set before initTracker registers the trackers.
            TrackerManager.setNamespaceSuffix(getSubProcessName());
            initTracker();
            TrackerManager.triggerAll();
            reportLifecycle();

            String info = "OS:" + DeviceUtils.getOsVersion() + ", phone:" + DeviceUtils.getDeviceModel() + ", rom:" + DeviceUtils.getRomVersion();

            EventReporter.init(this, info);
            app.util.LogManager.init(this);

            LogManager.init(this, new InfoProvider() {
                @Override
                public String getDeviceSerial() {
                    return DeviceUtils.getDeviceId();
                }

                @Override
                public String getCommitHash() {
                    return "3325ca9";
                }

                @Override
                public String getEnvironment() {
                    return info;
                }
            });
            LogManager.setDebugEnabled(false);
            LogManager.setMinLevel(Log.INFO);

            networkMonitor = new NetworkMonitor(this);
            networkMonitor.turnOn();

            WeChatHelper.init(this);

            // channel_num is rewritten with the fixed channel on every run. old_channel_num is
            // written only when channel_num was empty before, so it keeps the first value seen.
            String channelNum = "huawei";
            String oldChannelNum = LocalConfigManager.getString("channel_num", null);
            if (TextUtils.isEmpty(channelNum)) {
                channelNum = "Unknown";
            }
            LocalConfigManager.putString("channel_num", channelNum);
            if (TextUtils.isEmpty(oldChannelNum)) {
                LocalConfigManager.putString("old_channel_num", channelNum);
            }

            locationClient = new DefaultLocationTracker(
                    this, ListUtils.toList(
                    new LocationTracker.LocationProvider[]{LocationTracker.LocationProvider.Location}
            )
            );
        } catch (Exception e) {
        }
    }

    /**
     * Builds language;locale;country from the default locale, for example 'en;en_US;US', but only
     * when the system locale list is non-empty; in that case or on error it returns an empty
     * string.
     */
    public final String getLocaleString() {
        String localeStr = "";
        try {
            LocaleListCompat locales = ConfigurationCompat.getLocales(Resources.getSystem().getConfiguration());
            if (locales.size() > 0) {
                Locale l = Locale.getDefault();
                localeStr = l.getLanguage() + ";" + l.toString() + ";" + l.getCountry();
            }
        } catch (Exception ignored) {
        }
        return localeStr;
    }

    public final void initCore() {
        // Saves the previous handler so uncaughtException can pass crashes on to it.
        defaultCrashHandler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(this);

        // Only the :acc process moves the database, and it does so before LocalConfigManager.init
        // below.
        if (isAccProcess()) {
            migrateDatabase();
        }

        ScannerApiClient.init(this);

        DeviceUtils.setAppContext(this);
        LocalConfigManager.init(this);
    }

    /**
     * Returns true when the crash SDK is already set up or starts now, and false only if setup
     * throws. The device id, ROM description, locale string and a fixed commit tag are attached as
     * user data before init.
     */
    public boolean initCrashReporting() {
        try {
            if (!isSdkInitialized()) {
                CrashReporter.CrashReporterBuilder crashReportBuilder = new CrashReporter.CrashReporterBuilder(getApplicationContext());
                crashReportBuilder.setDeviceId(DeviceUtils.getDeviceId());
                crashReportBuilder.setChannel("huawei");
                crashReportBuilder.setCallback(new PermissionStatusCollector());
                CrashReporter.putUserData(this,
                        "commit_hash", "3325ca9"
                );
                CrashReporter.putUserData(
                        this, "rom",
                        "n:" + RomInfo.getName() +
                                ", v:" + RomInfo.getVersion() +
                                ", d:" + RomInfo.getDisplay()
                );
                CrashReporter.putUserData(this, "cid", DeviceUtils.getDeviceId());
                CrashReporter.putUserData(this, "lang", getLocaleString());
                CrashSdk.init(getApplicationContext(), "YOUR_CRASH_APP_ID", false, crashReportBuilder);
                sdkInitialized = true;
            }
        } catch (Exception e) {
            return false;
        }
        return true;
    }

    /**
     * Returns the stored policy-agreement flag; onUserUnlocked runs initSdks only when it is true.
     */
    public boolean needsTraining() {
        return LocalConfigManager.isPolicyAgreed();
    }

    /**
     * Static entry point used by the screen listener; it has the same effect as calling
     * onUserUnlocked on app.
     */
    public static void runDeferredInit(TalkbackplusApplication app) {
        app.onUserUnlocked();
    }
}

package pcg.talkbackplus;

import android.accessibilityservice.AccessibilityService;
import android.app.KeyguardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.view.WindowManager;
import android.view.KeyEvent;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;
import android.view.accessibility.AccessibilityWindowInfo;

import java.util.List;
import java.util.concurrent.CompletableFuture;

import accessibility.IAutomationCallback;

import app.accessibility2.AccessibilityHost;
import app.automation.EventManager;
import app.api.VariateProvider;
import app.model.VariateManager;
import com.velsatro.rpa.model.Shortcut;
import pcg.talkbackplus.shortcut.ShortcutExecutor;
import screenshot.ScreenshotProvider;
import pcg.talkbackplus.shortcut.record.ScreenCaptureImpl;

/**
 * The accessibility service that the user enables in the system settings. It is the owner of the
 * overlays and the host of the automation engine: it keeps the current page, starts activities on
 * behalf of the overlays and hands accessibility events on to the parts that listen for them.
 */
public class AssistantService extends AccessibilityService implements AccessibilityHost {
    private static final String TAG = "AssistantService";

    /** Service states, as AccessibilityBinder.getState and the Application report them. */
    public static final int STATE_IDLE = 0;
    public static final int STATE_ENABLED = 1;
    public static final int STATE_RUNNING = 2;
    public static final int STATE_ACTIVE = STATE_RUNNING;
    /** Switched on in the settings, not connected (older name of STATE_ENABLED). */
    public static final int RESULT_NONE = STATE_ENABLED;
    /** The state could not be read. */
    public static final int RESULT_FAILED = -1;

    public static volatile AssistantService sInstance;

    private Handler mainHandler;
    private String pageName;
    private String currentPage;
    private String pendingPackage;
    private String pendingAction;
    private Throwable failure;
    private volatile boolean eventsEnabled = true;
    /** The variates that steps read and write (app.model.VariateManager). */
    private VariateProvider variateProvider;
    private final EventManager dataStore = new EventManager();
    private final TaskManager taskManager = new TaskManager();

    /**
     * The parts of the service that live with the app's start (the shortcut executor, the voice
     * monitor, the copy monitor, the overlays): the accessibility process's component
     * (app.core.ApplicationImp) hands them in when it starts.
     */
    public static volatile Parts parts;
    public ShortcutExecutor shortcutManager;
    public ScreenMonitor screenMonitor;
    public Capturer capturer;
    public Recorder shortcutRecorder;

    public interface Parts {
        /** Sets the service's parts once it is connected. */
        void attach(AssistantService service);

        /** Hands an event on to the overlays and monitors, after the service has read it. */
        void onAccessibilityEvent(AccessibilityEvent event);

        void openQuickPanel(Bundle bundle);

        void onConfigChanged(String key);

        void reloadScenes();

        /** Finishes every overlay (ComponentManager's). */
        void finishAllComponents();

        /** Hands a key event on to the action library; true when it took the event. */
        default boolean onKeyEvent(KeyEvent event) {
            return false;
        }
    }

    /** Voice wake-up and listening (app.accessibility3.VoiceServiceController); C is its callback. */
    public interface ScreenMonitor<C> {
        boolean canStartVoice();

        void setCallback(C callback);

        void startTrigger(String trigger);

        void stopVoice();

        /** Drops the voice binding so the next trigger binds afresh. */
        void refresh();

        default boolean isReady() {
            return canStartVoice();
        }

        default void startListening(String trigger) {
            startTrigger(trigger);
        }

        default void stopListening() {
            stopVoice();
        }

        default void setVoiceListener(C callback) {
            setCallback(callback);
        }

        default void stopVoiceListen() {
            stopVoice();
        }
    }

    /** Screen capture for the recorder, once the user has granted it. */
    public interface Capturer extends ScreenshotProvider {
        CompletableFuture<Void> startCapture(Context context, Bundle bundle);

        void stopCapture();

        /** Whether capture is granted and running, so a recording can start without asking. */
        boolean isReady();
    }

    /** Records the user's steps as a shortcut. */
    public interface Recorder {
        CompletableFuture<Void> start(Context context, Bundle bundle);

        boolean isRecording();
    }

    /** Runs the service's jobs on its main thread. */
    public class TaskManager {
        public void execute(Runnable runnable) {
            mainHandler.post(runnable);
        }

        public void executeDelayed(Runnable runnable, long delayMillis) {
            mainHandler.postDelayed(runnable, delayMillis);
        }

        public void postDelayed(Runnable runnable, long delayMillis) {
            executeDelayed(runnable, delayMillis);
        }

        public void schedule(Runnable runnable, long delayMillis) {
            executeDelayed(runnable, delayMillis);
        }

        /** Finishes every overlay; the reason may be null. */
        public void finishAllComponents(String reason) {
            Parts p = parts;
            if (p != null) p.finishAllComponents();
        }
    }

    public static AssistantService getInstance() {
        return sInstance;
    }

    /** Connected to the system and not failed. */
    public static boolean isRunning() {
        return sInstance != null && sInstance.failure == null;
    }

    public static boolean isRunning(Context context) {
        return isServiceEnabled(context);
    }

    /** Running and still switched on in the accessibility settings. */
    public static boolean isServiceEnabled(Context context) {
        return isRunning() && isEnabledInSettings(context);
    }

    public static boolean isEnabled(Context context) {
        return isEnabledInSettings(context);
    }

    /** Whether the user has switched this service on in the accessibility settings. */
    public static boolean isEnabledInSettings(Context context) {
        if (context == null) return false;
        String enabled = Settings.Secure.getString(context.getContentResolver(),
                Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES);
        if (TextUtils.isEmpty(enabled)) return false;
        ComponentName self = new ComponentName(context, AssistantService.class);
        TextUtils.SimpleStringSplitter splitter = new TextUtils.SimpleStringSplitter(':');
        splitter.setString(enabled);
        for (String name : splitter) {
            ComponentName component = ComponentName.unflattenFromString(name);
            if (self.equals(component)) return true;
        }
        return false;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        mainHandler = new Handler(Looper.getMainLooper());
        variateProvider = new VariateManager(this);
        capturer = new ScreenCaptureImpl(this);
    }

    @Override
    protected void onServiceConnected() {
        super.onServiceConnected();
        failure = null;
        sInstance = this;
        Parts p = parts;
        if (p != null) p.attach(this);
    }

    @Override
    public void onAccessibilityEvent(AccessibilityEvent event) {
        if (event == null) return;
        if (event.getEventType() == AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED
                && event.getPackageName() != null) {
            pageName = event.getPackageName().toString();
            currentPage = event.getClassName() != null ? event.getClassName().toString() : null;
        }
        Parts p = parts;
        if (eventsEnabled && p != null) p.onAccessibilityEvent(event);
    }

    @Override
    public void onInterrupt() {
    }

    /** Key events go on to the action library, and on to the system as well. */
    @Override
    protected boolean onKeyEvent(KeyEvent event) {
        Parts p = parts;
        if (p != null) p.onKeyEvent(event);
        return super.onKeyEvent(event);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        if (sInstance == this) sInstance = null;
        return super.onUnbind(intent);
    }

    @Override
    public void onDestroy() {
        if (sInstance == this) sInstance = null;
        super.onDestroy();
    }

    public Handler getMainHandler() {
        return mainHandler;
    }

    /** Package of the window in front. */
    public String getPageName() {
        return pageName;
    }

    /** Class of the window in front. */
    public String getCurrentPage() {
        return currentPage;
    }

    public void setPendingPackage(String packageName) {
        pendingPackage = packageName;
    }

    public void setPendingAction(String action) {
        pendingAction = action;
    }

    public WindowManager getWindowManager() {
        return (WindowManager) getSystemService(Context.WINDOW_SERVICE);
    }

    /** Starts an activity from the service, which needs a new task. */
    /** Starts the intent's screen; the future tells whether it started. */
    public java.util.concurrent.CompletableFuture<Boolean> handleIntent(Intent intent) {
        if (intent == null) return java.util.concurrent.CompletableFuture.completedFuture(false);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            startActivity(intent);
            return java.util.concurrent.CompletableFuture.completedFuture(true);
        } catch (Exception e) {
            Log.e(TAG, "handleIntent", e);
            return java.util.concurrent.CompletableFuture.completedFuture(false);
        }
    }

    /** Opens the scanner screen with the options given (ScannerComponent's floating button). */
    public void startScannerMainActivity(Bundle options) {
        new app.accessibility3.LaunchManager(this).startScannerActivity(this, options != null ? options : new Bundle());
    }

    public void sendIntent(Intent intent) {
        handleIntent(intent);
    }

    public void launchActivity(Intent intent) {
        handleIntent(intent);
    }

    public void launchIntent(Intent intent) {
        handleIntent(intent);
    }

    @Override
    public void launchIntent(Intent intent, boolean clearTask) {
        if (intent != null && clearTask) intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        handleIntent(intent);
    }

    @Override
    public AccessibilityService getService() {
        return this;
    }

    @Override
    public Context getContext() {
        return this;
    }

    @Override
    public Context getAppContext() {
        return getApplicationContext();
    }

    @Override
    public AccessibilityNodeInfo getRootNode() {
        return getRootInActiveWindow();
    }

    @Override
    public String getCurrentPackageName() {
        AccessibilityNodeInfo root = getRootNode();
        if (root != null && root.getPackageName() != null) return root.getPackageName().toString();
        return pageName;
    }

    @Override
    public Rect getScreenBounds() {
        android.util.DisplayMetrics metrics = getResources().getDisplayMetrics();
        return new Rect(0, 0, metrics.widthPixels, metrics.heightPixels);
    }

    @Override
    public boolean isKeyguardLocked2() {
        KeyguardManager keyguard = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);
        return keyguard != null && keyguard.isKeyguardLocked();
    }

    @Override
    public void setEventsEnabled(boolean enabled) {
        eventsEnabled = enabled;
    }

    /** Screenshots of the screen in front, through the service (API 30+). */
    @Override
    public ScreenshotProvider getCallback() {
        return callback -> takeScreenshot(android.view.Display.DEFAULT_DISPLAY, getMainExecutor(),
                new TakeScreenshotCallback() {
                    @Override
                    public void onSuccess(ScreenshotResult result) {
                        android.graphics.Bitmap bitmap = android.graphics.Bitmap.wrapHardwareBuffer(
                                result.getHardwareBuffer(), result.getColorSpace());
                        callback.onCapture(0, null, bitmap);
                    }

                    @Override
                    public void onFailure(int errorCode) {
                        callback.onCapture(errorCode, "screenshot failed", null);
                    }
                });
    }

    @Override
    public void postDelayed(Runnable runnable, long delayMillis) {
        mainHandler.postDelayed(runnable, delayMillis);
    }

    @Override
    public void postToHandler(Runnable runnable) {
        mainHandler.post(runnable);
    }

    @Override
    public VariateProvider getStateListener() {
        return variateProvider;
    }

    @Override
    public VariateProvider getVariateStore() {
        return variateProvider;
    }

    @Override
    public EventManager getServiceDelegate() {
        return dataStore;
    }

    public EventManager getDataStore() {
        return dataStore;
    }

    @Override
    public Context getFileSource() {
        return getApplicationContext();
    }

    public ActivityInfo resolveActivity(ComponentName componentName) {
        try {
            return getPackageManager().getActivityInfo(componentName, 0);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    public boolean hasSystemWindow() {
        List<AccessibilityWindowInfo> windows = getWindows();
        if (windows == null) return false;
        for (AccessibilityWindowInfo window : windows) {
            if (window.getType() == AccessibilityWindowInfo.TYPE_SYSTEM) return true;
        }
        return false;
    }

    public TaskManager getTaskManager() {
        return taskManager;
    }

    public ShortcutExecutor getShortcutManager() {
        return shortcutManager;
    }

    public ShortcutExecutor getShortcutExecutor() {
        return shortcutManager;
    }

    /** The voice monitor; the same part answers as the voice controller. */
    public ScreenMonitor getScreenMonitor() {
        return screenMonitor;
    }

    public ScreenMonitor getVoiceController() {
        return screenMonitor;
    }

    public Capturer getCapturer() {
        return capturer;
    }

    public Recorder getShortcutRecorder() {
        return shortcutRecorder;
    }

    /** As AccessibilityBinder.getState reports it. */
    public int getState() {
        return isServiceEnabled(this) ? STATE_RUNNING : isEnabledInSettings(this) ? STATE_ENABLED : STATE_IDLE;
    }

    public void openQuickPanel(Bundle bundle) {
        Parts p = parts;
        if (p != null) p.openQuickPanel(bundle);
    }

    public void onConfigChanged(String key) {
        Parts p = parts;
        if (p != null) p.onConfigChanged(key);
    }

    public void reloadScenes() {
        Parts p = parts;
        if (p != null) p.reloadScenes();
    }

    /** Runs a shortcut given as JSON; the callback hears how it ended (0 is success). */
    public void runShortcut(String shortcutJson, Bundle extras, IAutomationCallback callback) {
        Shortcut shortcut = new com.google.gson.Gson().fromJson(shortcutJson, Shortcut.class);
        if (shortcutManager == null) return;
        shortcutManager.executeShortcut(shortcut, extras, new app.automation.PlaybackController.PlaybackListener() {
            @Override
            public void onError(int code, String message, List<com.velsatro.rpa.model.ShortcutLog.AutomationInfo> infos) {
                if (callback == null) return;
                try {
                    callback.onEvent(code, message);
                } catch (android.os.RemoteException ignored) {
                }
            }
        });
    }

    /**
     * A command from the guide-config service: "start_auto_config" starts the battery automation
     * through AutoBatteryManager's broadcast, as the permission screen does.
     */
    public void handleCommand(Bundle bundle) {
        if (bundle != null && bundle.getBoolean("start_auto_config")) {
            sendBroadcast(new Intent(pcg.talkbackplus.shortcut.automation.AutoBatteryManager.ACTION_AUTO_PERMISSION_BATTERY)
                    .setPackage(getPackageName()), "com.velsatro.scanner.broadcast.permission.BATTERY");
        }
    }

    /** Called from the crash handler before the service disables itself. */
    public void markFailed(Throwable throwable) {
        failure = throwable;
        Log.e(TAG, "service failed", throwable);
    }
}

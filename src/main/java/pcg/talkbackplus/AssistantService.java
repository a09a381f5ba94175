package pcg.talkbackplus;

import android.accessibilityservice.AccessibilityService;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityWindowInfo;

import java.util.List;

/**
 * The accessibility service that the user enables in the system settings. It is the owner of the
 * overlays and the host of the automation engine: it keeps the current page, starts activities on
 * behalf of the overlays and hands accessibility events on to the parts that listen for them.
 */
public class AssistantService extends AccessibilityService {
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
    }

    @Override
    protected void onServiceConnected() {
        super.onServiceConnected();
        failure = null;
        sInstance = this;
    }

    @Override
    public void onAccessibilityEvent(AccessibilityEvent event) {
        if (event == null) return;
        if (event.getEventType() == AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED
                && event.getPackageName() != null) {
            pageName = event.getPackageName().toString();
            currentPage = event.getClassName() != null ? event.getClassName().toString() : null;
        }
    }

    @Override
    public void onInterrupt() {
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
    public void handleIntent(Intent intent) {
        if (intent == null) return;
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            startActivity(intent);
        } catch (Exception e) {
            Log.e(TAG, "handleIntent", e);
        }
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

    /** Called from the crash handler before the service disables itself. */
    public void markFailed(Throwable throwable) {
        failure = throwable;
        Log.e(TAG, "service failed", throwable);
    }
}

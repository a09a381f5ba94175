package app.accessibility2;

import android.accessibilityservice.AccessibilityService;
import android.accessibilityservice.AccessibilityServiceInfo;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Rect;
import android.view.accessibility.AccessibilityNodeInfo;

import app.api.VariateProvider;
import app.automation.EventManager;
import app.shortcut.AutomationController;
import screenshot.ScreenshotProvider;

/**
 * What the automation engine needs of the accessibility service that runs it (AssistantService
 * is its implementation): the window in front, the screen, starting activities and the service's
 * settings.
 */
public interface AccessibilityHost {
    AccessibilityService getService();

    Context getContext();

    Context getAppContext();

    PackageManager getPackageManager();

    /** Root of the window in front, or null. */
    AccessibilityNodeInfo getRootNode();

    String getCurrentPackageName();

    Rect getScreenBounds();

    boolean isKeyguardLocked2();

    AccessibilityServiceInfo getServiceInfo();

    void setServiceInfo(AccessibilityServiceInfo info);

    /** Whether accessibility events are handed to the engine. */
    void setEventsEnabled(boolean enabled);

    ScreenshotProvider getCallback();

    void launchIntent(Intent intent, boolean clearTask);

    void postDelayed(Runnable runnable, long delayMillis);

    void postToHandler(Runnable runnable);

    /** The variates of the running shortcut; told when a playback starts and stops. */
    VariateProvider getStateListener();

    VariateProvider getVariateStore();

    /** Where file variates keep their files. */
    Context getFileSource();

    /** The playback listeners that every playback's events are published to. */
    EventManager getServiceDelegate();

    /** The runner that plays shortcuts on this host; null when it has none. */
    default AutomationController getExecutor() {
        return null;
    }
}

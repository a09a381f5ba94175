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
import app.shortcut.ShortcutRunner;
import pcg.talkbackplus.AssistantService;
import screenshot.ScreenshotProvider;

/**
 * RpaManager's store: the accessibility service that is running (AssistantService), looked up on
 * each call, with the ShortcutRunner that plays shortcuts on it, made once the service runs.
 */
public class AccessibilityHostImpl implements AccessibilityHost {
    public AutomationController executor;

    public AccessibilityHost getHost() {
        return AssistantService.getInstance();
    }

    @Override
    public synchronized AutomationController getExecutor() {
        if (executor == null && getHost() != null) {
            executor = new ShortcutRunner(this);
        }
        return executor;
    }

    @Override
    public AccessibilityService getService() {
        return getHost().getService();
    }

    @Override
    public Context getContext() {
        return getHost().getContext();
    }

    @Override
    public Context getAppContext() {
        return getHost().getAppContext();
    }

    @Override
    public PackageManager getPackageManager() {
        return getHost().getPackageManager();
    }

    @Override
    public AccessibilityNodeInfo getRootNode() {
        return getHost().getRootNode();
    }

    @Override
    public String getCurrentPackageName() {
        return getHost().getCurrentPackageName();
    }

    @Override
    public Rect getScreenBounds() {
        return getHost().getScreenBounds();
    }

    @Override
    public boolean isKeyguardLocked2() {
        return getHost().isKeyguardLocked2();
    }

    @Override
    public AccessibilityServiceInfo getServiceInfo() {
        return getHost().getServiceInfo();
    }

    @Override
    public void setServiceInfo(AccessibilityServiceInfo info) {
        getHost().setServiceInfo(info);
    }

    @Override
    public void setEventsEnabled(boolean enabled) {
        getHost().setEventsEnabled(enabled);
    }

    @Override
    public ScreenshotProvider getCallback() {
        return getHost().getCallback();
    }

    @Override
    public void launchIntent(Intent intent, boolean clearTask) {
        getHost().launchIntent(intent, clearTask);
    }

    @Override
    public void postDelayed(Runnable runnable, long delayMillis) {
        getHost().postDelayed(runnable, delayMillis);
    }

    @Override
    public void postToHandler(Runnable runnable) {
        getHost().postToHandler(runnable);
    }

    @Override
    public VariateProvider getStateListener() {
        return getHost().getStateListener();
    }

    @Override
    public VariateProvider getVariateStore() {
        return getHost().getVariateStore();
    }

    @Override
    public Context getFileSource() {
        return getHost().getFileSource();
    }

    @Override
    public EventManager getServiceDelegate() {
        return getHost().getServiceDelegate();
    }
}

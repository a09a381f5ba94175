package app.core;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import component.AccApplicationApi;
import pcg.talkbackplus.AssistantService;
import pcg.talkbackplus.TalkbackplusApplication;
import pcg.talkbackplus.framework.ComponentManager;
import pcg.talkbackplus.shortcut.ShortcutExecuteOverlay;

/**
 * The ":acc" process's component, where the accessibility service runs: it tracks that process's
 * top activity and whether the service runs a shortcut.
 */
public class ApplicationImp implements AccApplicationApi {
    public final TalkbackplusApplication app;
    public volatile String topActivityName;
    public volatile boolean started;
    public int mode;
    public Application.ActivityLifecycleCallbacks monitor;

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
        return this;
    }

    public void onResume() {
        mode = AssistantService.isServiceEnabled(app) ? 1 : 0;
    }

    @Override
    public void start() {
        started = true;
        onResume();
    }

    public void release() {
        if (monitor != null) app.unregisterActivityLifecycleCallbacks(monitor);
        started = false;
    }

    @Override
    public int getTaskCount() {
        return ComponentManager.findOverlay(ShortcutExecuteOverlay.class) != null ? 1 : 0;
    }

    @Override
    public int getMode() {
        return mode;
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

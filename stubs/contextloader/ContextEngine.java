package contextloader;

import android.content.Context;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.accessibility.AccessibilityEvent;

import com.velsatro.shared.communicate.listener.ActionListener;
import com.velsatro.shared.communicate.listener.ContextListener;
import com.velsatro.shared.communicate.listener.RequestListener;
import com.velsatro.shared.communicate.status.Heartbeat;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * STAND-IN for the downloaded context engine (the entry class of release.dex, which the loader
 * fetches from the engine's server): its sensor collectors and recognition models are not rebuilt.
 * It takes the host's listeners, settings and events and keeps a heartbeat, so that the project's
 * ContextLibLoader and ActionController run; it recognises nothing by itself, the results reach
 * the host through the listeners handed to initialize.
 */
public class ContextEngine {
    public final Context context;
    public final ClassLoader classLoader;
    public ActionListener actionListener;
    public ContextListener contextListener;
    public RequestListener requestListener;
    public String libPath;
    public String serverUrl;
    public boolean collecting;
    /** The functions (actions and contexts) switched on by the host's "SwitchFunction" events. */
    public final Set<String> enabledFunctions = new HashSet<>();
    public final Bundle thresholds = new Bundle();
    private final Heartbeat heartbeat = new Heartbeat();

    public ContextEngine(Context context, ClassLoader classLoader) {
        this.context = context;
        this.classLoader = classLoader;
    }

    public void initialize(ActionListener actionListener, ContextListener contextListener,
                           RequestListener requestListener, String libPath, String serverUrl) {
        this.actionListener = actionListener;
        this.contextListener = contextListener;
        this.requestListener = requestListener;
        this.libPath = libPath;
        this.serverUrl = serverUrl;
        heartbeat.setTimestamp(System.currentTimeMillis());
    }

    public void startCollectors() {
        collecting = true;
        heartbeat.setFutureCount(1);
        heartbeat.setAliveFutureCount(1);
        heartbeat.getLastCollectorAliveTimestamp().put("imu", System.currentTimeMillis());
    }

    public void onCustomEvent(Bundle bundle) {
        String type = bundle.getString("type");
        if ("SwitchFunction".equals(type)) {
            List<String> enable = bundle.getStringArrayList("EnableFunctions");
            List<String> disable = bundle.getStringArrayList("DisableFunctions");
            if (enable != null) enabledFunctions.addAll(enable);
            if (disable != null) enabledFunctions.removeAll(disable);
        } else if (type != null) {
            thresholds.putFloat(type, bundle.getFloat("value"));
        }
    }

    public void onAccessibilityEvent(AccessibilityEvent event) {
        heartbeat.setTimestamp(System.currentTimeMillis());
    }

    public void onKeyEvent(KeyEvent event) {
        heartbeat.setTimestamp(System.currentTimeMillis());
    }

    public void onInterrupt() {
        collecting = false;
    }

    public void onStop() {
        collecting = false;
    }

    public void release() {
        collecting = false;
        heartbeat.setAliveFutureCount(0);
    }

    public Heartbeat getHeartbeat() {
        return heartbeat;
    }
}

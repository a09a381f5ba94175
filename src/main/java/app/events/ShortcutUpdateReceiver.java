/*
 * Receives shortcut update broadcasts and passes each one to registered listeners. Callers add
 * listeners, call register() to subscribe the stored context to three actions, and later call
 * unregister(); onReceive hands the action and intent to every listener in the order they were
 * added.
 */
package app.events;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import java.util.ArrayList;
import java.util.List;

public class ShortcutUpdateReceiver extends BroadcastReceiver {
    public Context context;
    /**
     * A listener added twice is called twice per broadcast, and each removal drops only one
     * occurrence.
     */
    public List<UpdateListener> listeners = new ArrayList<>();

    public ShortcutUpdateReceiver(Context context) {
        this.context = context;
    }

    public void addListener(UpdateListener listener) {
        listeners.add(listener);
    }

    public void removeListener(UpdateListener listener) {
        listeners.remove(listener);
    }

    public void register() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.velsatro.assistant.action.on_shortcut_home_update");
        intentFilter.addAction("com.velsatro.assistant.action.on_default_shortcut_update");
        intentFilter.addAction("com.velsatro.assistant.action.on_menu_shortcut_update");
        // Only senders holding the owner permission may deliver these broadcasts
        context.registerReceiver(this, intentFilter, "com.velsatro.scanner.app.permission.OWNER", null);
    }

    public void unregister() {
        // Valid only after register(), since unregistering a receiver that is not registered
        // throws IllegalArgumentException.
        context.unregisterReceiver(this);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        // Listeners must not add or remove listeners while handling a broadcast, because
        // ArrayList.forEach throws ConcurrentModificationException when the list changes during
        // iteration.
        listeners.forEach(l -> dispatch(action, intent, l));
    }

    public static void dispatch(String action, Intent intent, UpdateListener listener) {
        listener.onAction(action, intent);
    }

    public interface UpdateListener {
        void onAction(String action, Intent intent);
    }
}

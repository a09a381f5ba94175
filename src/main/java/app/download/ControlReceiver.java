/*
 * Abstract base for receivers of cancel, pause and resume requests sent through the in-process
 * LocalBroadcastManager; subclasses supply onReceive. The registered flag makes register and
 * unregister idempotent, so repeated calls neither register twice nor unregister a receiver that
 * is not registered.
 */
package app.download;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

public abstract class ControlReceiver extends BroadcastReceiver {

    public Context context;
    public boolean registered;
    public LocalBroadcastManager broadcastManager;

    public ControlReceiver(Context context) {
        this.context = context;
        broadcastManager = LocalBroadcastManager.getInstance(context);
    }

    public void register() {
        if (registered) {
            return;
        }
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.velsatro.scanner.ACTION_CANCEL_DOWNLOAD");
        filter.addAction("com.velsatro.scanner.ACTION_PAUSE_DOWNLOAD");
        filter.addAction("com.velsatro.scanner.ACTION_RESUME_DOWNLOAD");
        broadcastManager.registerReceiver(this, filter);
        registered = true;
    }

    public void unregister() {
        if (!registered) {
            return;
        }
        broadcastManager.unregisterReceiver(this);
        registered = false;
    }
}

/*
 * Listens in-process for the download service's success, progress, failed and canceled broadcasts
 * and passes each one unchanged to a callback. register and unregister track a flag, so each does
 * nothing when already in that state, and a receiver can be registered again after being
 * unregistered. AppDownloadController registers it when a download starts and unregisters it on
 * success, error or detach.
 */
package app.download;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

public class ProgressReceiver extends BroadcastReceiver {

    public android.content.Context context;
    public ReceiverCallback callback;
    public boolean registered;
    public LocalBroadcastManager broadcastManager;

    public ProgressReceiver(android.content.Context context, ReceiverCallback callback) {
        this.context = context;
        this.callback = callback;
        this.broadcastManager = LocalBroadcastManager.getInstance(context);
    }

    public void register() {
        if (registered) {
            return;
        }
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.velsatro.scanner.ACTION_DOWNLOAD_SUCCESS");
        filter.addAction("com.velsatro.scanner.ACTION_DOWNLOAD_PROGRESS");
        filter.addAction("com.velsatro.scanner.ACTION_DOWNLOAD_FAILED");
        filter.addAction("com.velsatro.scanner.ACTION_DOWNLOAD_CANCELED");
        // Registering through LocalBroadcastManager means only broadcasts sent within this process
        // arrive.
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

    @Override
    public void onReceive(android.content.Context c, Intent i) {
        // With no callback, the broadcast is dropped.
        if (callback != null) {
            callback.onBroadcast(c, i);
        }
    }

    public interface ReceiverCallback {
        /**
         * receive broadcast from download service
         * @param c context
         * @param i intent
         */
        void onBroadcast(android.content.Context c, Intent i);
    }

}

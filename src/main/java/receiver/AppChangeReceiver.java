package receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

/**
 * Tells its listener when an app is installed, removed or replaced, between start() and stop().
 */
public class AppChangeReceiver extends BroadcastReceiver {
    public Context context;
    public Listener listener;
    public boolean registered;

    public AppChangeReceiver(Context context, Listener listener) {
        this.context = context;
        this.listener = listener;
    }

    public void start() {
        if (registered) {
            return;
        }
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_PACKAGE_ADDED);
        filter.addAction(Intent.ACTION_PACKAGE_REMOVED);
        filter.addAction(Intent.ACTION_PACKAGE_REPLACED);
        filter.addDataScheme("package");
        context.registerReceiver(this, filter);
        registered = true;
    }

    public void stop() {
        if (registered) {
            context.unregisterReceiver(this);
            registered = false;
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        listener.onAppChanged(intent.getAction(), intent);
    }

    public interface Listener {
        void onAppChanged(String action, Intent intent);
    }
}

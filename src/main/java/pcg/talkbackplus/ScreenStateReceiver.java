/*
 * Forwards the system's screen-on, screen-off, user-present and user-unlocked broadcasts to one
 * optional listener. The owner calls register() to start receiving and unregister() to stop, and
 * the registered flag turns repeated calls into no-ops. setListener may be called before or after
 * registration. Broadcasts that arrive while no listener is set are dropped.
 */
package pcg.talkbackplus;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

public class ScreenStateReceiver extends BroadcastReceiver {
    public boolean registered;
    public Context context;
    public ScreenStateListener listener;

    public ScreenStateReceiver(Context context) {
        this.context = context;
    }

    /**
     * If registerReceiver throws, registered stays false, so a later call tries the registration
     * again.
     */
    public void register() {
        if (registered) return;
        try {
            IntentFilter filter = new IntentFilter();
            filter.addAction(Intent.ACTION_SCREEN_ON);
            filter.addAction(Intent.ACTION_SCREEN_OFF);
            filter.addAction(Intent.ACTION_USER_PRESENT);
            filter.addAction(Intent.ACTION_USER_UNLOCKED);
            context.registerReceiver(this, filter);
            registered = true;
        } catch (Exception ignored) {
        }
    }

    public void setListener(ScreenStateListener listener) {
        this.listener = listener;
    }

    public void unregister() {
        if (!registered) return;
        try {
            context.unregisterReceiver(this);
            registered = false;
        } catch (Exception ignored) {
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        // Only the four actions added in register() arrive here, and each maps to exactly one
        // listener method; any other action falls through without effect.
        switch (action) {
            case Intent.ACTION_USER_UNLOCKED:
                if (this.listener != null) this.listener.onUserUnlocked();
                break;
            case Intent.ACTION_SCREEN_ON:
                if (this.listener != null) this.listener.onScreenOn();
                break;
            case Intent.ACTION_SCREEN_OFF:
                if (this.listener != null) this.listener.onScreenOff();
                break;
            case Intent.ACTION_USER_PRESENT:
                if (this.listener != null) this.listener.onUserPresent();
                break;
        }
    }

    public interface ScreenStateListener {

        /**
         * Has an empty default, so a listener needs to implement only the other three callbacks.
         */
        default void onUserUnlocked() {}

        void onScreenOn();

        void onScreenOff();

        void onUserPresent();
    }
}

package util;

import android.content.Context;

/**
 * The chat screen that is open, for the parts that report the chat's loading and scrolling to it;
 * registering null for the screen removes it.
 */
public class ChatListenerRegistry {

    public interface Listener {
        void onLoadingChanged(int status);

        void onScrolled(int dy);
    }

    private static Context owner;
    private static Listener listener;

    public static synchronized void register(Context context, Listener l) {
        if (l == null) {
            if (owner == context) {
                owner = null;
                listener = null;
            }
            return;
        }
        owner = context;
        listener = l;
    }

    public static synchronized void notifyLoadingChanged(int status) {
        if (listener != null) {
            listener.onLoadingChanged(status);
        }
    }

    public static synchronized void notifyScrolled(int dy) {
        if (listener != null) {
            listener.onScrolled(dy);
        }
    }
}

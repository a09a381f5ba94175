package alarm;

import android.content.Context;

import pcg.talkbackplus.ScreenStateReceiver;

/**
 * Keeps the one screen state receiver that the alarm runner listens on while tasks wait for the
 * user to unlock; it is the runner's own, apart from the application's.
 */
public class ScreenReceiverProvider {
    private static volatile ScreenReceiverProvider instance;
    private final ScreenStateReceiver receiver;

    private ScreenReceiverProvider(Context context) {
        receiver = new ScreenStateReceiver(context.getApplicationContext());
    }

    public static ScreenReceiverProvider getInstance(Context context) {
        if (instance == null) {
            synchronized (ScreenReceiverProvider.class) {
                if (instance == null) {
                    instance = new ScreenReceiverProvider(context);
                }
            }
        }
        return instance;
    }

    public ScreenStateReceiver getReceiver() {
        return receiver;
    }
}

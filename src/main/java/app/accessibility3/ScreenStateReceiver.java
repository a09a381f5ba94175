/*
 * Tracks screen and ringer state from system broadcasts and forwards screen-off, screen-on,
 * user-present and user-unlocked events to one listener. The receiver must be registered with the
 * shared action filter for these broadcasts to arrive. onReceive picks a branch by action and
 * updates screenOn or ringerMode before notifying the listener. The initial screen state is read
 * from PowerManager in the constructor.
 */
package app.accessibility3;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.os.PowerManager;
import android.telephony.TelephonyManager;

import pcg.talkbackplus.ScreenStateReceiver.ScreenStateListener;

public class ScreenStateReceiver extends BroadcastReceiver {
    /**
     * Static and shared by every instance. The static block fills it once with the five handled
     * actions.
     */
    public static final IntentFilter actionFilter = new IntentFilter();

    static {
        actionFilter.addAction(AudioManager.RINGER_MODE_CHANGED_ACTION);
        actionFilter.addAction(Intent.ACTION_SCREEN_ON);
        actionFilter.addAction(Intent.ACTION_SCREEN_OFF);
        actionFilter.addAction(Intent.ACTION_USER_PRESENT);
        actionFilter.addAction(Intent.ACTION_USER_UNLOCKED);
    }

    public IntentFilter getActionFilter() {
        return actionFilter;
    }

    /**
     * Starts as normal and only changes on ringer broadcasts. A broadcast without the extra also
     * sets it to normal.
     */
    public int ringerMode = AudioManager.RINGER_MODE_NORMAL;
    /**
     * Seeded in the constructor, then flipped by screen on and off broadcasts.
     */
    public boolean screenOn;
    public ScreenStateListener listener;

    public final Context appContext;
    public final TelephonyManager telephonyManager;

    public ScreenStateReceiver(Context context, ScreenStateListener listener) {
        appContext = context.getApplicationContext();
        PowerManager powerManager = (PowerManager) appContext.getSystemService(Context.POWER_SERVICE);
        screenOn = powerManager.isScreenOn();
        telephonyManager = (TelephonyManager) appContext.getSystemService(Context.TELEPHONY_SERVICE);
        this.listener = listener;
    }

    public final void onUserPresent(Context context, Intent intent) {
        // Reads the listener into a local once, so the null check and the call use the same
        // reference.
        ScreenStateListener application = listener;
        if (application != null) {
            application.onUserPresent();
        }
    }

    public final void setRingerMode(int newRingerMode) {
        ringerMode = newRingerMode;
    }

    public final void onScreenOff(Context context, Intent intent) {
        ScreenStateListener application = listener;
        if (application != null) {
            application.onScreenOff();
        }
    }

    public final void onScreenOn(Context context, Intent intent) {
        ScreenStateListener application = listener;
        if (application != null) {
            application.onScreenOn();
        }
    }

    public final void onUserUnlocked(Context context, Intent intent) {
        ScreenStateListener application = listener;
        if (application != null) {
            application.onUserUnlocked();
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        // Broadcasts with no action are ignored, and any action outside the handled cases falls
        // through the switch untouched.
        if (action == null) {
            return;
        }
        switch (action) {

            case AudioManager.RINGER_MODE_CHANGED_ACTION:
                int newRingerMode = intent.getIntExtra(AudioManager.EXTRA_RINGER_MODE, AudioManager.RINGER_MODE_NORMAL);
                setRingerMode(newRingerMode);
                break;

            case Intent.ACTION_SCREEN_OFF:
                // The flag is updated before the listener is notified, so the listener sees the
                // new state.
                screenOn = false;
                onScreenOff(context, intent);
                break;

            case Intent.ACTION_SCREEN_ON:
                screenOn = true;
                onScreenOn(context, intent);
                break;

            case Intent.ACTION_USER_PRESENT:
                onUserPresent(context, intent);
                break;

            case Intent.ACTION_USER_UNLOCKED:
                onUserUnlocked(context, intent);
                break;


        }
    }
}

/*
 * Handles the fingerprint-unlock broadcast. While the keyguard is locked, it only sets a flag
 * asking for a launch after unlock. Otherwise it clears the tap-unlock flag and turns the intent
 * into a gesture entry, started with the intent's extras.
 */
package pcg.talkbackplus;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import app.util.DeviceUtils;
import app.util.LocalConfigManager;

import app.entry.FingerprintEntry;
import app.entry.GestureEntry;
import app.entry.TapTapEntry;
import app.entry.TopTapEntry;

public class FingerPrintReceiver extends BroadcastReceiver {
    public final String UNLOCK_ACTION = "com.velsatro.scanner.ACTION_FINGERPRINT_UNLOCK";

    public final String TAG = "FingerPrintReceiver";

    public FingerPrintReceiver() {
    }

    /**
     * Picks the entry from the tap_event extra. The tap-tap and top-tap values choose their own
     * entries. Any other value, including a missing extra, falls back to FingerprintEntry. Entries
     * get the application context, which outlives this broadcast.
     */
    public static void dispatchTapEvent(Context context, Intent intent) {
        String tapAction = intent.getStringExtra("tap_event");
        GestureEntry entry = null;
        if ("action.taptap.action".equals(tapAction)) {
            entry = new TapTapEntry(context.getApplicationContext());
        } else if ("action.toptap.action".equals(tapAction)) {
            entry = new TopTapEntry(context.getApplicationContext());
        }
        if (entry == null) {
            entry = new FingerprintEntry(context.getApplicationContext());
        }
        entry.onStart(intent.getExtras());
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        // Only the unlock action is handled; any other action falls through and is ignored.
        switch (action) {
            case UNLOCK_ACTION:
                // 如果手机锁定,则后续响应
                if (DeviceUtils.isKeyguardLocked3(context)) {
                    // Records the request so it can be acted on once the device is unlocked,
                    // rather than starting the entry behind the lock screen.
                    LocalConfigManager.putBoolean2("need_fingerprint_unlock_launch", true);
                } else {
                    LocalConfigManager.putBoolean2("trigger_tap_screen_unlock", false);
                    dispatchTapEvent(context, intent);
                }
                break;
        }

    }
}

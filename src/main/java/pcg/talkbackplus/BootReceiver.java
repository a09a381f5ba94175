/*
 * Does its work only when the application reports that training is needed. It then builds a log
 * message from the action, the seconds since boot and the log folder path. On boot completion it
 * asks AlarmRescheduler to register every alarm again.
 */
package pcg.talkbackplus;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

import alarm.AlarmRescheduler;

import java.io.File;

public class BootReceiver extends BroadcastReceiver {

    public final String TAG = "BootReceiver";

    @Override
    public void onReceive(Context context, Intent intent) {
        if (!TalkbackplusApplication.getInstance().needsTraining()) {
            return;
        }
        File logDir = context.createDeviceProtectedStorageContext().getExternalFilesDir("log");
        String message = "receive " + intent.getAction() + ": " + SystemClock.elapsedRealtime() / 1000 + " file:" + (logDir == null ? null : logDir.getAbsolutePath());
        // Other actions that reach this receiver do nothing beyond building the message.
        if (intent.getAction().equals(Intent.ACTION_BOOT_COMPLETED)) {
            AlarmRescheduler.rescheduleAll(context);
        }
    }
}

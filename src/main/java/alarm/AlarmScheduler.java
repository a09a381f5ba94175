/*
 * Singleton wrapper around AlarmManager that sets and cancels exact wake-up alarms broadcast to
 * AlarmReceiver, with one PendingIntent per alarm id.
 */
package alarm;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import pcg.talkbackplus.AlarmReceiver;

public class AlarmScheduler {
    public static volatile AlarmScheduler instance;

    public Context context;
    public AlarmManager alarmManager;

    public AlarmScheduler(Context context) {
        this.context = context;
        this.alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
    }

    public static AlarmScheduler getInstance(Context context) {
        if (instance == null) {
            synchronized (AlarmScheduler.class) {
                if (instance == null) {
                    instance = new AlarmScheduler(context);
                }
            }
        }
        return instance;
    }

    /**
     * The id goes into the intent as id_alarm and, narrowed to int, into the request code, which
     * keeps each alarm's PendingIntent separate. RTC_WAKEUP with setExactAndAllowWhileIdle fires
     * at the wall-clock time even when the device is idle.
     */
    public void schedule(long id, long time) {
        Intent intent = new Intent(context, AlarmReceiver.class);
        intent.putExtra("id_alarm", id);
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, (int) id, intent, PendingIntent.FLAG_IMMUTABLE);
        alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, time, pendingIntent);
    }

    /**
     * PendingIntent matching ignores extras, so an intent without id_alarm but with the same
     * component and request code finds the alarm that schedule set.
     */
    public void cancel(int id) {
        Intent intent = new Intent(context, AlarmReceiver.class);
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, id, intent, PendingIntent.FLAG_IMMUTABLE);
        alarmManager.cancel(pendingIntent);
    }
}

/*
 * Turns a stored trigger into a scheduled alarm through WeeklyScheduler, either in normal or
 * forced mode, and cancels by id through AlarmScheduler; a null trigger schedules nothing.
 */
package alarm;

import android.content.Context;

import com.velsatro.db.model.AlarmTrigger;

public class AlarmTriggerHandler {
    public Context context;
    public WeeklyScheduler scheduler;

    public AlarmTriggerHandler(Context context) {
        this.context = context;
        this.scheduler = new WeeklyScheduler(context);
    }

    public void scheduleNext(long id, AlarmTrigger alarmTrigger) {
        if (alarmTrigger != null && scheduler != null) {
            this.scheduler.schedule(id, alarmTrigger.time, alarmTrigger.again);
        }
    }

    /**
     * Forced mode lets a weekly alarm whose time has already passed still fire later today, if
     * today is one of its days.
     */
    public void scheduleImmediate(long id, AlarmTrigger alarmTrigger) {
        if (alarmTrigger != null && scheduler != null) {
            this.scheduler.scheduleAt(id, alarmTrigger.time, alarmTrigger.again, true);
        }
    }

    /**
     * The id is cast to int to match the request code that schedule used.
     */
    public void cancel(long id) {
        AlarmScheduler.getInstance(context).cancel((int)id);
    }
}

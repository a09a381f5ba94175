/*
 * Re-arms each stored trigger whose open field is 1. Each one goes through
 * AlarmTriggerHandler.scheduleImmediate, so WeeklyScheduler's forced path picks its next time; a
 * null or empty trigger list schedules nothing.
 */
package alarm;

import android.content.Context;

import app.db.dao.AlarmTriggerDao;

import com.velsatro.db.model.AlarmTrigger;

import java.util.ArrayList;
import java.util.List;

public class AlarmRescheduler {

    public static void rescheduleAll(Context context) {
        AlarmTriggerDao alarmDao = new AlarmTriggerDao(context);
        AlarmTriggerHandler handler = new AlarmTriggerHandler(context);
        if (alarmDao.getAllTriggers() != null && alarmDao.getAllTriggers().size() > 0) {
            // The loop walks a copy of the DAO's list, so it reads a fixed snapshot.
            List<AlarmTrigger> triggers = new ArrayList<>(alarmDao.getAllTriggers());
            for (AlarmTrigger trigger : triggers) {
                if (trigger.open == 1) {
                    handler.scheduleImmediate(trigger.id, trigger);
                }
            }
        }
    }
}

package pcg.talkbackplus;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import alarm.AlarmFacade;
import alarm.AlarmTriggerHandler;
import app.db.dao.AlarmTriggerDao;

import com.velsatro.db.model.AlarmTrigger;

/**
 * Target of the exact alarm that alarm.AlarmScheduler sets for a trigger (extra "id_alarm"): arms
 * the trigger's next run (a repeating one; a one-shot time is then past and is dropped) and runs
 * this one through AlarmFacade.
 */
public class AlarmReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        long id = intent.getLongExtra("id_alarm", -1);
        AlarmTrigger trigger = new AlarmTriggerDao(context).getTriggerById((int) id);
        if (trigger == null || trigger.open != 1) {
            return;
        }
        new AlarmTriggerHandler(context).scheduleNext(id, trigger);
        new AlarmFacade(context).start((int) id);
    }
}

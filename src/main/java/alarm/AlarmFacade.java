/*
 * Binds to the shared AlarmRunner singleton and passes alarm starts and listener registration to
 * it; if the runner is null, both calls are skipped.
 */
package alarm;

import android.content.Context;

public class AlarmFacade {

    public AlarmRunner runner;

    public AlarmFacade(Context context) {
        this.runner = AlarmRunner.getInstance(context);
    }

    public void start(int alarmId) {
        if (runner != null) {
            runner.executeAlarm(alarmId);
        }
    }

    public void setListener(AlarmListener listener) {
        if (runner != null) {
            runner.setListener(listener);
        }
    }
}

package util;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * The screens that register themselves (weakly held), so a screen can close its earlier copies,
 * and a look at the app's tasks for whether a screen of a class is among them.
 */
public class ActivityStack {

    private static final ActivityStack INSTANCE = new ActivityStack();

    private final List<WeakReference<Activity>> activities = new ArrayList<>();

    public static ActivityStack getInstance() {
        return INSTANCE;
    }

    public synchronized void register(Activity activity) {
        activities.add(new WeakReference<>(activity));
    }

    /** Finishes every registered screen of the class that is still open and drops it. */
    public synchronized void finishActivitiesOf(Class<? extends Activity> type) {
        Iterator<WeakReference<Activity>> it = activities.iterator();
        while (it.hasNext()) {
            Activity activity = it.next().get();
            if (activity == null || activity.isDestroyed()) {
                it.remove();
            } else if (type.isInstance(activity)) {
                activity.finish();
                it.remove();
            }
        }
    }

    /** True when a task of the app starts with or shows a screen of the class. */
    public static boolean containsActivity(Context context, Class<? extends Activity> type) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.AppTask task : manager.getAppTasks()) {
            ActivityManager.RecentTaskInfo info = task.getTaskInfo();
            if (is(info.baseActivity, type) || is(info.topActivity, type)) {
                return true;
            }
        }
        return false;
    }

    private static boolean is(ComponentName name, Class<?> type) {
        return name != null && name.getClassName().equals(type.getName());
    }
}

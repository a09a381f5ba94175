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
 * The screens that registered themselves, so that a screen can close earlier copies of itself,
 * and a look at the app's task stack.
 */
public class ActivityStack {
    private static final ActivityStack instance = new ActivityStack();

    private final List<WeakReference<Activity>> activities = new ArrayList<>();

    public static ActivityStack getInstance() {
        return instance;
    }

    /** Whether one of the app's tasks has a screen of that class at its bottom or top. */
    public static boolean containsActivity(Context context, Class<? extends Activity> type) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        if (manager == null) {
            return false;
        }
        for (ActivityManager.AppTask task : manager.getAppTasks()) {
            ActivityManager.RecentTaskInfo info = task.getTaskInfo();
            if (isOf(info.baseActivity, type) || isOf(info.topActivity, type)) {
                return true;
            }
        }
        return false;
    }

    private static boolean isOf(ComponentName component, Class<?> type) {
        return component != null && type.getName().equals(component.getClassName());
    }

    public synchronized void register(Activity activity) {
        activities.add(new WeakReference<>(activity));
    }

    /** Finishes every registered screen of that class that is still open. */
    public synchronized void finishActivitiesOf(Class<? extends Activity> type) {
        Iterator<WeakReference<Activity>> iterator = activities.iterator();
        while (iterator.hasNext()) {
            Activity activity = iterator.next().get();
            if (activity == null || activity.isFinishing() || activity.isDestroyed()) {
                iterator.remove();
            } else if (type.isInstance(activity)) {
                activity.finish();
                iterator.remove();
            }
        }
    }
}

package schedule;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import androidx.annotation.NonNull;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.CompletableFuture;

import app.util.LocalConfigManager;

/**
 * 定时设置
 */
public class SystemSettings extends Thread implements Handler.Callback {

    public boolean running;

    public Context context;

    public SharedPreferences preferences;

    public List<Task> pendingTasks = new LinkedList<>();

    public Handler handler;

    /**
     * Tasks run in this list order, one after another, on the calling thread.
     */
    public static List<Task> createTasks(final Context context) {
        final List<Task> data = new ArrayList<>();

        data.add(new ConfigSyncTask(context));
        data.add(new ShortcutRefreshTask(context));
        data.add(new FlagSyncTask(context));
        data.add(new CalendarSyncTask(context));
        data.add(new CallLogSyncTask(context));
        data.add(new MediaSyncTask(context));
        data.add(new CacheCleanupTask(context));
        data.add(new ContactsCheckTask(context));
        data.add(new ChatSyncTask(context));

        return data;
    }

    /**
     * Runs every task on the calling thread with force false, so each one is still gated by its
     * interval.
     */
    public static void runPersisted(final Context context) {
        try {
            final SharedPreferences preferences = context.getSharedPreferences("schedule_task_data", Context.MODE_PRIVATE);
            createTasks(context).forEach(task -> executeSafely(preferences, task));
        } catch (Exception ignored) {
        }
    }

    /**
     * Each task has its own try block, so one failure does not stop the tasks that follow.
     */
    public static void executeSafely(final SharedPreferences preferences, final Task task) {
        try {
            task.execute(preferences, false);
        } catch (Exception ignored) {
            new StringBuilder().append("do task fail: ").append(task.getName());
        }
    }

    /**
     * Tasks are scheduled before start(), while handler is still null, so they land in
     * pendingTasks. setRunning(true) precedes start() so that the first run sees it.
     */
    public static void start(final Context context) {
        final SystemSettings scheduler = new SystemSettings(context);
        createTasks(context).forEach(scheduler::schedule);
        scheduler.setRunning(true);
        scheduler.start();
    }

    public SystemSettings(Context c) {
        context = c;
        // As a daemon thread it does not keep the JVM alive. Minimum priority keeps it from
        // competing with UI work.
        setDaemon(true);
        setPriority(MIN_PRIORITY);
    }

    @Override
    public void run() {
        try {
            // A Looper must exist on this thread before new Handler(this) is created. loop()
            // blocks until stopLooper quits it.
            Looper.prepare();
            preferences = context.getSharedPreferences("schedule_task_data", Context.MODE_PRIVATE);
            handler = new Handler(this);
            runAllTasks();
            Looper.loop();
            handler = null;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * pendingTasks is filled only before run() creates the handler.
     */
    public void schedule(final Task t) {
        if (handler != null) {
            handler.post(this::clearPending);
        } else {
            pendingTasks.add(t);
        }
    }

    private void clearPending() {
        pendingTasks.clear();
    }

    private void runTask(final Task task) {
        try {
            // isRunning() is passed as force, so while the scheduler runs the interval check is
            // skipped.
            task.execute(preferences, isRunning());
        } catch (Exception e) {
            new StringBuilder().append("任务 ").append(task.getName()).append(" 出现异常");
        }
    }

    public final void runAllTasks() {
        pendingTasks.forEach(this::runTask);
        Message.obtain().what = 1;
        synchronized (this) {
            if (isRunning()) {
                // After 60 seconds the looper quits and the thread ends. Holding the lock pairs
                // this check with setRunning.
                handler.postDelayed(this::onIdleTimeout, 60000);
            }
        }
    }

    private void onIdleTimeout() {
        stopLooper();
    }

    public void stopLooper() {
        if (handler != null) {
            // Pending what == 1 messages are removed before quitting, so no rerun is queued.
            handler.removeMessages(1);
            handler.getLooper().quit();
        }
    }

    public synchronized boolean isRunning() {
        return this.running;
    }

    public synchronized void setRunning(boolean running) {
        this.running = running;
    }

    @Override
    public boolean handleMessage(@NonNull Message msg) {
        if (msg.what == 1) {
            runAllTasks();
        }
        // Returning false lets the Handler also run its own handleMessage.
        return false;
    }

    public enum ScheduleType {
        INTERVAL, FIX
    }

    public static abstract class Task {
        public ScheduleType type = ScheduleType.INTERVAL;
        public long interval;
        public String fixTime;
        public Context context;

        public Task(final Context c) {
            context = c;
        }

        public abstract CompletableFuture<Boolean> runAsync();

        public void setInterval(long i) {
            this.interval = i;
        }

        public final Context getContext() {
            return context;
        }

        public String getName() {
            return getClass().getSimpleName();
        }

        /**
         * The key combines the user id and the task name, so each user keeps separate timestamps.
         * Renaming a task class makes it due again. A missing timestamp reads as 0, so the first
         * run is always due.
         */
        public final void execute(final SharedPreferences preferences, boolean force) {
            final String userId = LocalConfigManager.getString("uid", "");
            final String key = "time_" + userId + "_" + getName();
            if (!force) {
                final long persisted = preferences.getLong(key, 0);
                if (type.equals(ScheduleType.FIX)) {
                    if (fixTime != null) {
                        final String[] parts = fixTime.split(":");
                        final int minutes = parts.length;
                    }
                } else {
                    // The 2-hour floor overwrites the field, so it persists on this instance.
                    if (interval < 7200000L) {
                        interval = 7200000L;
                    }
                    long last = System.currentTimeMillis() - persisted;
                    // 时间间隔没有到
                    if (last < interval) {
                        return;
                    }
                }
            }

            CompletableFuture<Boolean> runAsync = runAsync();

            // The timestamp is written only when the future completes with true. Exceptional
            // completion skips recordRun.
            runAsync.thenAccept(success -> recordRun(preferences, key, success));
        }

        public static void recordRun(final SharedPreferences preferences, final String key, final Boolean success) {
            if (success) {
                final SharedPreferences.Editor edit = preferences.edit();
                edit.putLong(key, System.currentTimeMillis());
                // apply() writes asynchronously; the in-memory value is visible at once.
                edit.apply();
            }
        }
    }
}

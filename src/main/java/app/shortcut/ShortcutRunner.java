package app.shortcut;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.text.TextUtils;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;

import com.velsatro.rpa.model.GNode;
import com.velsatro.rpa.model.Shortcut;
import com.velsatro.rpa.model.ShortcutLog;
import com.velsatro.rpa.model.ShortcutPageRecord;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import app.accessibility2.AccessibilityHost;

import player.ActionPlayer;

import app.automation.AutomationTask;
import app.automation.PageNode;
import app.automation.PlaybackController;

import util.ListUtils;

/**
 * A convenience wrapper around {@link PlaybackController} that executes a
 * {@link Shortcut} and reports results via a {@link app.automation.PlaybackController.PlaybackListener}.
 */
public class ShortcutRunner implements AutomationController {

    public PlaybackController executor;
    public AccessibilityHost host;
    public Vibrator vibrator;
    public Handler handler;
    public List<String> homePackages;

    public ShortcutRunner(AccessibilityHost host) {
        this.host = host;
        this.executor = new PlaybackController(host);
        // The result is cached, so the package manager is queried only once for each runner.
        this.homePackages = queryHomePackages();
        this.vibrator = (Vibrator) host.getService().getSystemService(Context.VIBRATOR_SERVICE);
        this.handler = new Handler(Looper.getMainLooper());
    }

    public static Handler getHandler(ShortcutRunner runner) {
        return runner.handler;
    }

    public static AccessibilityHost getHost(ShortcutRunner runner) {
        return runner.host;
    }

    /**
     * Packages of the home-screen activities, minus the settings app. That app can answer the home
     * intent, but it is not a launcher.
     */
    public final List<String> queryHomePackages() {
        List<String> packages = homePackages;
        if (packages != null) {
            return packages;
        }
        packages = new ArrayList<>();
        PackageManager pm = host.getPackageManager();
        Intent main = new Intent(Intent.ACTION_MAIN);
        main.addCategory(Intent.CATEGORY_HOME);
        List<ResolveInfo> homes = pm.queryIntentActivities(main, PackageManager.MATCH_DEFAULT_ONLY);
        for (ResolveInfo info : homes) {
            if (info.activityInfo.packageName.equals("com.android.settings")) {
                continue;
            }
            packages.add(info.activityInfo.packageName);
        }
        homePackages = packages;
        return packages;
    }

    /**
     * @param shortcut 待执行的快捷方式
     */
    @Override
    public void execute(Shortcut shortcut, Bundle parameters, PlaybackController.PlaybackListener listener) {
        // A null shortcut and an unknown type give the same report: an empty list, then error code
        // 4.
        if (shortcut == null) {
            if (listener != null) {
                listener.onListReady(null);
                listener.onError(4, "快捷路径为空", null);
            }
            return;
        }

        if (parameters == null) {
            parameters = new Bundle();
        }

        int type = shortcut.getType();

        // Placeholders in the schema are filled from the parameters. The parameters are never null
        // here, because an empty Bundle replaced null above.
        if (type == 1) {
            String action = shortcut.getSchema();
            if (action != null) {
                action = actions.AutomationTask.fillPlaceholders(action, parameters, true);
            }
            launchSchema(action, shortcut.getPackageName(), listener);
        } else if (type == 2 || type == 8) {
            runRecords(shortcut, parameters, listener);
        } else if (type == 512) {
            runGraph(shortcut, parameters, listener);
        } else {
            if (listener != null) {
                listener.onListReady(null);
                listener.onError(4, "快捷路径为空", null);
            }
        }
    }

    @Override
    public boolean isRunning() {
        return executor != null && executor.isRunning();
    }

    @Override
    public boolean onAccessibilityEvent(AccessibilityEvent event) {
        // Events are dropped while the keyguard is locked. The method always returns false, so it
        // never consumes an event.
        if (host.isKeyguardLocked2()) {
            return false;
        }
        executor.onAccessibilityEvent(event);
        return false;
    }

    /**
     * The names are crossed over: start() pauses a running executor and pause() resumes it. Both
     * do nothing when the runner is idle.
     */
    @Override
    public void start() {
        if (isRunning() && executor != null) {
            executor.pause();
        }
    }

    @Override
    public void pause() {
        if (isRunning() && executor != null) {
            executor.resume();
        }
    }

    @Override
    public void stop() {
        if (isRunning() && executor != null) {
            executor.stop();
        }
    }

    /**
     * A record counts as one step if its shortcut type is 1, its action is 9, or it is a global
     * action. Such a task has running set to false.
     */
    public final boolean isSingleStepRecord(ShortcutPageRecord record) {
        return (record.getShortcutType() == 1
                || record.getAction() == ShortcutPageRecord.ACTION_OPEN_APP
                || record.isGlobalAction());
    }

    private void notifyDone(PlaybackController.PlaybackListener listener) {
        notifyResult(listener, 0, "", null);
    }

    /**
     * onError carries every outcome, and code 0 means success. A success also gives a 100 ms
     * vibration, even when there is no listener.
     */
    public void notifyResult(PlaybackController.PlaybackListener listener, int code, String msg, List<ShortcutLog.AutomationInfo> automationInfo) {
        if (listener != null) {
            listener.onError(code, msg, automationInfo);
        }
        // 如果执行成功的话，震动一下
        if (code == 0) {
            vibrate();
        }
    }

    public final void runRecords(Shortcut shortcut, Bundle parameters,
                                 PlaybackController.PlaybackListener listener) {
        try {
            List<ShortcutPageRecord> records = shortcut.getRecordList();
            // The copy ensures that mutating records in the loop below does not change the list
            // the caller passed in.
            List<ShortcutPageRecord> pageRecords = new LinkedList<>(records);
            List<AutomationTask> tasks = new ArrayList<>();
            String lastPackage = null;
            AutomationTask task = null;
            for (ShortcutPageRecord pageRecord : pageRecords) {
                // For type 8, every record has its action forced to 1 before playback. This
                // changes the shortcut's own record objects.
                if (shortcut.getType() == 8) {
                    pageRecord.setAction(ShortcutPageRecord.ACTION_CLICK);
                }
                String packageName = pageRecord.getPackageName();
                // Runs of consecutive records from one package are grouped into one task. For
                // example, packages A, A, B, A give three tasks: AA, B, A.
                if (!packageName.equals(lastPackage)) {
                    task = new AutomationTask(packageName, null);
                    task.setLoop(shortcut.isShowClickFeedback());
                    task.setPageCount(shortcut.getServiceType());
                    task.setPackageName(shortcut.getServiceId());
                    if (!TextUtils.isEmpty(shortcut.getWorkDirPath())) {
                        task.setFile(new File(shortcut.getWorkDirPath()));
                    }
                    tasks.add(task);
                } else {
                    task = tasks.get(tasks.size() - 1);
                }
                task.addRecord(pageRecord);
                lastPackage = packageName;
            }
            long startTime = System.currentTimeMillis();
            executor.startScript(tasks, parameters, new PlaybackController.PlaybackListener() {
                @Override
                public void onError(int error, String msg, List<ShortcutLog.AutomationInfo> automationInfo) {
                    long duration = System.currentTimeMillis() - startTime;
                    if (error == 1) {
                        ShortcutLog.saveAutomationFailedInfo(getHost(ShortcutRunner.this).getService(), shortcut, automationInfo, duration);
                    }
                    // A success that takes more than 10 s is logged as a timeout. A failure (code
                    // 1) is logged with its duration.
                    if (error == 0 && duration > 10000L) {
                        ShortcutLog.saveAutomationTimeOutInfo(getHost(ShortcutRunner.this).getService(), shortcut, automationInfo, duration);
                    }
                    notifyResult(listener, error, msg, automationInfo);
                }

                @Override
                public void onLongPress(ActionPlayer task, AccessibilityNodeInfo node, float x, float y) {
                    if (listener != null) {
                        listener.onLongPress(task, node, x, y);
                    }
                }

                @Override
                public void onNodeFound(ActionPlayer task, AccessibilityNodeInfo node) {
                    if (listener != null) {
                        listener.onNodeFound(task, node);
                    }
                }

                @Override
                public void onNodeDone(ActionPlayer task, AccessibilityNodeInfo node) {
                    if (listener != null) {
                        listener.onNodeDone(task, node);
                    }
                }

                @Override
                public void onTap(ActionPlayer task, AccessibilityNodeInfo node, float x, float y) {
                    if (listener != null) {
                        listener.onTap(task, node, x, y);
                    }
                }

                @Override
                public void onArray(PageNode[] nodes) {
                    if (listener != null) {
                        listener.onArray(nodes);
                    }
                }
            }, shortcut.isAutoSkip());
        } catch (Exception e) {
        }
    }

    public void vibrate() {
        if (vibrator != null) {
            vibrator.vibrate(VibrationEffect.createOneShot(100, VibrationEffect.DEFAULT_AMPLITUDE));
        }
    }

    public final void runGraph(Shortcut shortcut, Bundle parameters, final PlaybackController.PlaybackListener listener) {
        List<ShortcutPageRecord> records = shortcut.getRecordList();
        // A null record list returns without calling the listener.
        if (records == null) {
            return;
        }

        List<GNode> graph = shortcut.getGraph();
        List<AutomationTask> tasks = new ArrayList<>();

        // 没有脚本信息，直接将快捷方式拆分成脚本执行
        if (graph == null || graph.size() == 0) {
            String lastPackage = null;
            AutomationTask task = null;
            for (ShortcutPageRecord pageRecord : records) {
                String packageName = pageRecord.getPackageName();
                if (!packageName.equals(lastPackage)) {
                    task = new AutomationTask(packageName, null);
                    task.setLoop(shortcut.isShowClickFeedback());
                    task.setPageCount(shortcut.getServiceType());
                    task.setPackageName(shortcut.getServiceId());
                    if (!TextUtils.isEmpty(shortcut.getWorkDirPath())) {
                        task.setFile(new File(shortcut.getWorkDirPath()));
                    }
                    tasks.add(task);
                    if (isSingleStepRecord(pageRecord)) {
                        task.setRunning(false);
                    }
                    task.setLoop(shortcut.isShowClickFeedback());
                } else {
                    task = tasks.get(tasks.size() - 1);
                }
                task.addRecord(pageRecord);
                lastPackage = packageName;
            }
        } else {
            // 有脚本信息，则按照图将快捷方式拆分成脚本执行
            if (records.size() > 0) {
                ShortcutPageRecord pageRecord = records.get(0);
                String packageName = pageRecord.getPackageName();
                // With a graph, all records go into one task. Its start record is the graph's
                // first node, chosen by data id when that id is positive, otherwise by data index.
                AutomationTask task = new AutomationTask(packageName, records, null,
                        graph, shortcut.getVariateList());
                task.setLoop(shortcut.isShowClickFeedback());
                task.setPageCount(shortcut.getServiceType());
                task.setPackageName(shortcut.getServiceId());
                if (!TextUtils.isEmpty(shortcut.getWorkDirPath())) {
                    task.setFile(new File(shortcut.getWorkDirPath()));
                }
                tasks.add(task);
                if (shortcut.getGraph() != null && shortcut.getGraph().size() > 0) {
                    long id = shortcut.getGraph().get(0).getDataId();
                    int pos = shortcut.getGraph().get(0).getDataIndex();
                    ShortcutPageRecord record = null;
                    // 首先根据id来找
                    if (id > 0) {
                        for (ShortcutPageRecord r : records) {
                            if (r.getId() == id) {
                                record = r;
                                break;
                            }
                        }
                    } else {
                        // 如果id没有，就根据图中指定的index来找
                        if (pos > -1) {
                            // An index beyond the end of the list throws here, outside the try
                            // block, so the exception reaches the caller.
                            record = records.get(pos);
                        }
                    }
                    if (record == null) {
                        // If no start record is found, the method returns without starting
                        // playback and without notifying the listener.
                        return;
                    }
                    // The running flag is cleared when the start record has no package, is a
                    // single step, or the shortcut does not need to go back to the app's home
                    // first.
                    if (TextUtils.isEmpty(record.getPackageName()) || isSingleStepRecord(record)
                            || !shortcut.isNeedBackAppHomeFirst()) {
                        task.setRunning(false);
                    }
                } else if (TextUtils.isEmpty(pageRecord.getPackageName()) || isSingleStepRecord(pageRecord)
                        || !shortcut.isNeedBackAppHomeFirst()) {
                    task.setRunning(false);
                }
            }
        }
        try {
            final long startTime = System.currentTimeMillis();
            // True only when there is one task holding a single record, and that record is a
            // one-step shortcut. Its success is then delayed by 500 ms before it is reported.
            final boolean singleStepFS = (tasks.size() == 1
                    && tasks.get(0).getRecords() != null
                    && tasks.get(0).getRecords().size() == 1
                    && tasks.get(0).getRecords().get(0).isOneStepShortcut());
            executor.startScript(tasks, parameters, new PlaybackController.PlaybackListener() {
                @Override
                public void onStep(int step, ShortcutLog.AutomationInfo info, ShortcutPageRecord record, GNode gNode) {
                    if (listener != null) {
                        listener.onStep(step, info, record, gNode);
                    }
                }

                @Override
                public void onError(int error, String msg, List<ShortcutLog.AutomationInfo> automationInfo) {
                    long duration = System.currentTimeMillis() - startTime;
                    if (error == 1) {
                        ShortcutLog.saveAutomationFailedInfo(getHost(ShortcutRunner.this).getService(), shortcut, automationInfo, duration);
                    }
                    if (singleStepFS && error == 0) {
                        handler.postDelayed(() -> forwardResult(listener, error, msg, automationInfo), 500);
                    } else {
                        notifyResult(listener, error, msg, automationInfo);
                    }
                }

                @Override
                public void onListReady(List<AutomationTask> tasks) {
                    if (listener != null) {
                        listener.onListReady(tasks);
                    }
                }

                @Override
                public void onLongPress(ActionPlayer task, AccessibilityNodeInfo node, float x, float y) {
                    if (listener != null) {
                        listener.onLongPress(task, node, x, y);
                    }
                }

                @Override
                public void onNodeFound(ActionPlayer task, AccessibilityNodeInfo node) {
                    if (listener != null) {
                        listener.onNodeFound(task, node);
                    }
                }

                @Override
                public void onNodeDone(ActionPlayer task, AccessibilityNodeInfo node) {
                    if (listener != null) {
                        listener.onNodeDone(task, node);
                    }
                }

                @Override
                public void onTap(ActionPlayer task, AccessibilityNodeInfo node, float x, float y) {
                    if (listener != null) {
                        listener.onTap(task, node, x, y);
                    }
                }

                @Override
                public void onArray(PageNode[] nodes) {
                    if (listener != null) {
                        listener.onArray(nodes);
                    }
                }

                private void forwardResult(PlaybackController.PlaybackListener listener,
                                           int error, String msg, List<ShortcutLog.AutomationInfo> automationInfo) {
                    notifyResult(listener, error, msg, automationInfo);
                }
            }, shortcut.isAutoSkip());
        } catch (Exception e) {
            if (listener != null) {
                listener.onError(1, "exception", null);
            }
        }
    }

    public void launchSchema(String uri, String pkg, PlaybackController.PlaybackListener listener) {
        try {
            ListUtils.launchSchema(host.getService(), uri, pkg);
            // Success is reported 500 ms after the launch is requested, not when the app actually
            // opens. A failure to launch is reported at once with code 1.
            handler.postDelayed(() -> notifyDone(listener), 500);
        } catch (Exception e) {
            notifyResult(listener, 1, e.getMessage(), null);
        }
    }
}

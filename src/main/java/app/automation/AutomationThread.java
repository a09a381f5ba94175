/*
 * Plays back recorded automation steps on a dedicated Looper thread, which also receives
 * accessibility events. run() prepares the looper, creates the handler and hands runTasks to a
 * single-thread task executor, while postEvent queues copied events that handleMessage processes
 * on this thread. runTasks loads one task into a PageStack session, and executeTask walks its
 * records, building an ActionPlayer per record through createPageHandle, retrying failures and
 * advancing the node graph. Progress goes to the PlaybackListener through notifyStep and
 * notifyRecords, and recordStep turns each step's outcome into a JSON log file written
 * asynchronously. release() shuts down the executors, the looper and the queue, and later calls do
 * nothing.
 */
package app.automation;

import android.accessibilityservice.AccessibilityServiceInfo;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.ArrayMap;
import android.util.Pair;
import android.view.accessibility.AccessibilityEvent;

import androidx.annotation.NonNull;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.velsatro.rpa.model.GNode;
import com.velsatro.rpa.model.ShortcutLog;
import com.velsatro.rpa.model.ShortcutPageRecord;
import com.velsatro.rpa.variate.Variate;

import app.accessibility2.AccessibilityHost;
import app.capture.CaptureCallback;
import app.render.AccessibilityHelper;
import app.render.BitmapEncoder;
import app.variate.expr.VariateExpressionAction;

import util.ListUtils;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeoutException;

import actions.AlertAction;
import actions.ClickAreaAction;
import actions.ClipboardAction;
import actions.ColorClickStep;
import actions.ConditionStep;
import actions.GestureAction;
import actions.GlobalAction;
import actions.HttpRequestAction;
import actions.ImageMatchAction;
import actions.InputTextAction;
import actions.LegacyAutomationTask;
import actions.NodeFindAction;
import actions.OpenAppAction;
import actions.OpenUrlAction;
import player.ActionPlayer;
import actions.RoundConditionAction;
import actions.SchemaAction;
import actions.SelectorClickAction;
import actions.VariateExtractor;

public class AutomationThread extends Thread implements Handler.Callback {
    /**
     * Assigned only the value 0, in the constructor.
     */
    public final int initialIndex;
    /**
     * Holds the pause/resume state, provides the idle and timeout waits, and handles the event
     * messages that handleMessage forwards.
     */
    public AccessibilityWaiter controller;
    /**
     * Used only before retrying a step whose previous player was a SelectorClickAction, waiting up
     * to 7000 ms for the screen to settle.
     */
    public ScreenStabilityWaiter delayer;
    /**
     * Filled by the constructor; runTasks drops every entry but the last before running.
     */
    public LinkedList<AutomationTask> pendingTasks;
    public PlaybackController.PlaybackListener listener;
    public AccessibilityHost host;
    /**
     * Static, so it is shared by every instance; it is only the retry limit used until the first
     * polled record supplies its own.
     */
    public static int defaultRetryCount = 1;
    /**
     * Read and written only through the synchronized isRunning/setRunning pair, because the task
     * executor, the wait executor and the looper thread all consult it.
     */
    public boolean running;  // 是否执行中
    /**
     * Clicks skip buttons after a foreground app switch and closes popups before each step, both
     * only while listening is true.
     */
    public PopupCloser screenHelper;
    /**
     * Runs runTasks, so playback never blocks the looper that receives events.
     */
    public ExecutorService taskExecutor;
    /**
     * Runs the skip-button polling and the asynchronous popup closing; release shuts it down with
     * the task executor.
     */
    public ExecutorService waitExecutor;
    /**
     * Created in run() on this thread's looper and null until then, so postEvent drops events that
     * arrive before the thread has started.
     */
    public Handler handler;
    /**
     * Gates the skip-button and popup handling in onAccessibilityEvent and performPage.
     */
    public boolean listening;
    /**
     * Set at the end of release so that later calls return at once.
     */
    public boolean stopped;
    /**
     * Previous foreground package, compared to detect an app switch.
     */
    public String lastPackageName;
    public long startTime;
    /**
     * Log-file writes still in flight; recordStep keeps at most 21 entries, and runTasks waits on
     * the ones left before zipping logs after a failure.
     */
    public List<CompletableFuture<File>> pendingLogFutures = ListUtils.newLinkedList();
    /**
     * Created by runTasks; resumeTask, abortExecution, getTaskItem and getRetryCount dereference
     * it, so they need playback to have started.
     */
    public PageStack session;
    public LinkedList<PageStack> previousSessions = ListUtils.newLinkedList();
    /**
     * Merged into each polled record's execute params before it runs, overriding keys the record
     * already holds.
     */
    public Bundle executeParams;
    /**
     * Timestamped text of at most the 200 latest events, guarded by this object's monitor.
     */
    public LinkedList<String> accEventLog = new LinkedList<>();

    /**
     * A null task list leaves the queue empty, so runTasks ends without executing anything.
     */
    public AutomationThread(AccessibilityHost host, List<AutomationTask> tasks) {
        initialIndex = 0;
        running = false;
        this.host = host;
        pendingTasks = new LinkedList<>();
        if (tasks != null) {
            for (AutomationTask task : tasks)
                pendingTasks.offer(task);
        }
        controller = new AccessibilityWaiter();
        screenHelper = new PopupCloser(this.host);
        // The popup closer gets the waiter as its task source.
        screenHelper.setTaskSource(controller);
        waitExecutor = Executors.newSingleThreadExecutor();
        taskExecutor = Executors.newSingleThreadExecutor();
        setName("auto_executor");

        delayer = new ScreenStabilityWaiter(this.host);
    }

    // 收到新的AccessibilityEvent事件时触发
    public void postEvent(AccessibilityEvent event) {
        // Events are dropped unless the looper thread is alive and has created its handler.
        if (handler != null && handler.getLooper() != null && isAlive()) {
            try {
                Message message = Message.obtain();
                message.what = 1;
                // The event is copied because the accessibility framework may recycle the original
                // once the service callback returns; handleMessage reads the copy later on the
                // looper thread.
                message.obj = AccessibilityEvent.obtain(event);
                // Failures while posting, such as a looper that has already quit, are ignored.
                handler.sendMessage(message);
            } catch (Exception ignore) {
            }
        }
    }

    public void onAccessibilityEvent(AccessibilityEvent event) {
        if (event != null) {
            try {
                synchronized (this) {
                    accEventLog.offer("[" + System.currentTimeMillis() + "] " + event.toString());
                    // Appending first and then trimming once the size passes 200 keeps exactly the
                    // latest 200 entries.
                    if (accEventLog.size() > 200) {
                        accEventLog.poll();
                    }
                }
            } catch (Exception ignored) {
            }
        }
        // Only window-state changes count as a switch of foreground app.
        if (event.getEventType() == AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED) {
            String packageName = "";
            if (event.getPackageName() != null) {
                packageName = event.getPackageName().toString();
            }
            // A switch from package A to B starts skip-button polling; a repeat event for B, an
            // empty package or listening being false does not.
            if (!TextUtils.isEmpty(packageName) && !packageName.equals(lastPackageName) && listening) {
                waitAfterSwitch();
            }
            // Updated even when the package is empty, so a later event for the same app that
            // follows an empty one counts as a switch again.
            lastPackageName = packageName;
        }
    }

    // 前台app切换后，在后台线程中处理跳过按钮
    public final void waitAfterSwitch() {
        if (screenHelper == null) {
            return;
        }
        if (waitExecutor == null) {
            return;
        }
        // Runs on the wait executor so the looper thread is never blocked by the polling loop.
        waitExecutor.execute(this::waitUntilReady);
    }

    private void waitUntilReady() {
        long time = System.currentTimeMillis();
        try {
            // Tries the skip button about every 500 ms for up to 3000 ms and stops early once a
            // click succeeds or playback stops, which gives about six or seven attempts.
            while (System.currentTimeMillis() - time < 3000 && screenHelper != null && isRunning()
                    && !screenHelper.clickSkipButton()) {
                try {
                    Thread.sleep(500);
                } catch (Exception ignore) {
                }
            }
        } catch (Exception ignore) {
        }
    }

    public void setExecuteParams(Bundle argParams) {
        executeParams = argParams;
    }

    /**
     * Pushes the flag to the session, the waiter and the popup closer so that all of them stop or
     * start waiting together.
     */
    public synchronized void setRunning(boolean isRunning) {
        running = isRunning;
        if (session != null)
            session.notifyPlayer(isRunning);
        if (controller != null)
            controller.setActive(isRunning);
        if (screenHelper != null)
            screenHelper.setRunning(isRunning);
    }

    public synchronized boolean isRunning() {
        return running;
    }

    public void setListening(boolean enabled) {
        listening = enabled;
    }

    public void setListener(PlaybackController.PlaybackListener listener) {
        this.listener = listener;
    }

    /**
     * Does not suspend by itself; the suspend happens at the end of an executeTask loop iteration,
     * which suspends the controller when controller.isResumed() is true.
     */
    public void pause() {
        if (controller != null) {
            if (!controller.isSuspended())
                controller.requestResume();
        }
    }

    /**
     * Acts only while suspended and then reports event 10, EVENT_RESUME.
     */
    public void resumeTask() {
        if (controller != null) {
            if (controller.isSuspended()) {
                controller.resume();
                notifyStep(10, null, session.getCurrentRecord(), null);  // EVENT_RESUME
            }
        }
    }

    public void abortExecution() {
        if (controller != null) {
            // Resuming before release matters when playback is paused, because it leaves no
            // waiting player blocked while the run shuts down.
            if (controller.isSuspended()) {
                // 若处于暂停状态先恢复
                controller.resume();
                notifyStep(10, null, session.getCurrentRecord(), null);  // EVENT_RESUME
            }
        }
        // Read before release, because release sets running to false, and that would suppress the
        // interrupt report.
        boolean oldRunning = isRunning();
        // 中断执行
        release();
        // Code 2 and event 102 are sent only if the run was still active, so aborting twice, or
        // after playback has ended, reports nothing; event 102 passes notifyStep's check even
        // though running is now false.
        if (listener != null && oldRunning) {
            listener.onError(2, "操作中断", null);
            notifyStep(102, null, session.getCurrentRecord(), null);  // EVENT_INTERRUPT
        }
    }

    /**
     * Steps in order: drop queued records, release the waiter's blocked waits, shut down both
     * executors, quit the looper so run() returns, then clear running; shutdown lets tasks already
     * started finish.
     */
    public final synchronized void release() {
        if (stopped) return;
        if (session != null)
            session.clearQueue();  // 清除Session中的队列
        if (controller != null)
            controller.stopWaiting();  // 释放waiter
        if (taskExecutor != null)
            taskExecutor.shutdown();
        if (waitExecutor != null)
            waitExecutor.shutdown();
        if (handler != null) {
            handler.getLooper().quit();
        }
        pendingTasks.clear();
        setRunning(false);
        stopped = true;
    }

    /**
     * Runs on the task executor; run() sets running to true before submitting it, so the loop
     * below starts.
     */
    public void runTasks() {
        startTime = System.currentTimeMillis();
        if (controller != null)
            controller.setProvider(host.getCallback());
        if (host.getStateListener() != null) {
            host.getStateListener().onStart();
        }
        session = new PageStack();
        if (listener != null) {
            // The listener gets a copy of every task, including those the loop is about to drop.
            listener.onListReady(new ArrayList<>(pendingTasks));
        }
        boolean success = true;
        // After the inner loop trims the queue to one task and polls it, the queue is empty, so
        // this outer loop runs at most once.
        while (pendingTasks.size() > 0 && isRunning()) {
            // 只处理一个task，其余的略过
            while (pendingTasks.size() > 1) {
                pendingTasks.poll();
            }
            AutomationTask task = pendingTasks.poll();
            session.setTree(task);
            success = executeTask(session.getAutomationInfos());
        }
        if (host.getStateListener() != null) {
            host.getStateListener().onStop();
        }
        // The looper is quit before results are reported, so no more events are handled after
        // playback ends.
        if (handler != null) {
            handler.getLooper().quit();
        }
        // Skipped after abortExecution, because running is already false by then and the abort has
        // reported code 2.
        if (listener != null && isRunning()) {
            // 回调结果：0成功，1失败
            listener.onError(success ? 0 : 1, null, session.getAutomationInfos());
            notifyStep(success ? 100 : 101, null, session.getCurrentRecord(), null);  // EVENT_COMPLETE / EVENT_FAIL
        }
        if (!success) {
            // Only failed runs are zipped, and only after every remaining log write completes,
            // whether it succeeded or failed.
            CompletableFuture.allOf(pendingLogFutures.toArray(new CompletableFuture[0])).whenComplete(this::onAutomationDone);
        }
        setRunning(false);
        // release also clears queues and shuts the executors; when abortExecution has already run
        // it returns immediately.
        release();
    }

    /**
     * Runs whatever the outcome of the log writes, since whenComplete fires on both success and
     * failure.
     */
    private void onAutomationDone(Void unused, Throwable throwable) {
        // 压缩log文件
        ShortcutLog.zipCurAutomationLog(host.getAppContext(), startTime);
    }

    public final boolean openAppFirst(List<ShortcutLog.AutomationInfo> infos) {
        AutomationTask automationTask = session.getTree();
        // Returns true, skipping this step, when there is no task, the task's isRunning() is
        // false, or it has no name.
        if (automationTask == null || !automationTask.isRunning() || TextUtils.isEmpty(automationTask.getName())) {
            return true;
        }
        ShortcutPageRecord openAppShortcutRecord = new ShortcutPageRecord();
        openAppShortcutRecord.setAction(ShortcutPageRecord.ACTION_OPEN_APP);
        // The synthetic record has shortcut type 11, so createPageHandle falls to its default
        // branch and builds an OpenAppAction from ACTION_OPEN_APP.
        openAppShortcutRecord.putParams("open_mode", 2);
        openAppShortcutRecord.setPackageName(automationTask.getName());
        openAppShortcutRecord.setShortcutType(11);
        GNode currentNode = new GNode();
        ActionPlayer handle = createPageHandle(host, controller, openAppShortcutRecord, currentNode);
        if (handle == null) {
            return true;
        }
        session.setPlayer(handle);
        handle.setRuntime(this);
        handle.setTaskListener(listener);
        // Passing null tells the player there is no previous step.
        boolean playerSuccess = handle.runAfter(null);
        recordStep(handle, infos, playerSuccess);
        try {
            // Waits for the app to settle; any wait failure is ignored, and only the player's
            // result decides whether the run continues.
            controller.waitForIdle();
        } catch (Exception ignore) {
        }

        return playerSuccess;
    }

    /**
     * Returns the result of the last handled step; records come from the session queue, and every
     * loop iteration either retries the current record or polls the next one.
     */
    public boolean executeTask(List<ShortcutLog.AutomationInfo> infos) {
        session.setCurrentRecord(null);
        session.loadRecords();
        AutomationTask shortcutTreeNode = session.getTree();
        if (!openAppFirst(infos)) {
            return false;
        }
        int onceMax = defaultRetryCount;
        long lookbackInterval = 500L;
        GNode currentNode = null;
        boolean playerSuccess = true;
        while (isRunning()) {
            try {
                currentNode = shortcutTreeNode.getCurrentNode();
                // A count between 1 and onceMax means the previous attempt failed and asked for a
                // retry, so the current record is replayed instead of polling a new one.
                if (session.getCount() != 0 && session.getCount() <= onceMax) {
                    if (session.getCurrentRecord() != null) {
                        ShortcutLog.AutomationInfo automationInfo = new ShortcutLog.AutomationInfo();
                        automationInfo.extra = new ArrayMap<>();
                        automationInfo.extra.put("retry_count", session.getCount());
                        notifyStep(2, automationInfo, session.getCurrentRecord(), currentNode);  // EVENT_RETRY
                        // 如果上一步是点击按钮，则等待更长时间再进行下一步
                        if (session.getPlayer() instanceof SelectorClickAction) {
                            // The SelectorClickAction check looks at the player that just ran, so
                            // a retry after one gets up to 7000 ms for the screen to settle.
                            delayer.waitForStableScreen(7000L);
                        }
                    }
                } else {
                    ShortcutPageRecord record = null;
                    // Null entries are skipped; an empty queue ends the task with the last success
                    // value.
                    while (record == null && !session.isQueueEmpty()) {
                        record = session.pollNext();
                    }
                    if (record == null) {
                        return playerSuccess;
                    }
                    if (executeParams != null) {
                        record.getExecuteParams().putAll(executeParams);
                    }
                    // From here on the retry limit and the retry delay come from this record.
                    onceMax = record.getRetryCount();
                    lookbackInterval = record.getRetryInterval();
                    // 动作开始前状态机记录
                    notifyRecords(getStateHistory());
                    notifyStep(1, null, record, currentNode);  // EVENT_EXECUTE
                    record.updateElementPathParent();
                    record.updateElementPathLevel();
                    AccessibilityServiceInfo info = host.getServiceInfo();
                    // The include-not-important-views flag is set or cleared per record and pushed
                    // to the service before the step runs.
                    if (record.isIncludeNotImportantViews()) {
                        info.flags |= AccessibilityServiceInfo.FLAG_INCLUDE_NOT_IMPORTANT_VIEWS;
                    } else {
                        info.flags &= ~AccessibilityServiceInfo.FLAG_INCLUDE_NOT_IMPORTANT_VIEWS;
                    }
                    host.setServiceInfo(info);
                }
                ShortcutPageRecord record = session.getCurrentRecord();
                if (record == null) {
                    return playerSuccess;
                }
                ActionPlayer lastPlayer;
                try {
                    Pair<Boolean, ActionPlayer> performReturn = performPage();
                    playerSuccess = performReturn.first;
                    lastPlayer = performReturn.second;
                } catch (InterruptedException e) {
                    return playerSuccess;
                }
                if (!playerSuccess) {
                    // Without a player the failure counts as restartable.
                    boolean retryInStep = (lastPlayer != null) ? lastPlayer.isRestartable() : true;
                    // With a retry count of 2, a failing record runs 3 times: count goes to 1,
                    // then 2, and the third failure finds 2 not below 2 and gives up.
                    if (session.getCount() < onceMax && record.getRetryCount() > 0 && retryInStep) {
                        session.incrementCount();
                    } else {
                        // 失败暂停
                        if (currentNode != null && currentNode.isFailPause() && !controller.isSuspended()) {
                            notifyStep(5, null, record, currentNode);  // EVENT_PAUSED
                            controller.suspend();
                        }
                        session.resetCount();
                        // The node graph moves along the failure branch and the count resets, so
                        // the next iteration polls a new record.
                        session.advanceNode(false);
                        recordStep(session.getPlayer(), infos, false);
                    }
                } else {
                    recordStep(session.getPlayer(), infos, true);
                    // 成功暂停
                    if (currentNode != null && currentNode.isSuccessPause() && !controller.isSuspended()) {
                        notifyStep(5, null, record, currentNode);  // EVENT_PAUSED
                        controller.suspend();
                    }
                    session.resetCount();
                    session.advanceNode(true);
                }
                // A pending retry waits the record's retry interval; otherwise the wait-for-idle
                // flag comes from the node, or from the record when there is no node, since &&
                // binds tighter than ||.
                if (session.getCount() > 0) {
                    Thread.sleep(lookbackInterval);
                } else if (currentNode == null && record.isNeedWaitEnd() || (currentNode != null && currentNode.isNeedWaitEnd())) {
                    // 等待界面稳定
                    controller.waitForIdle();
                }
                // Condition and round steps never turn the returned result into a failure; a
                // failed alert counts as success only when the node's fail branch is INDEX_NEXT.
                if (record.getAction() != ShortcutPageRecord.ACTION_CONDITION && record.getAction() != ShortcutPageRecord.ACTION_ROUND) {
                    if (record.getAction() == ShortcutPageRecord.ACTION_SHOW_DIALOG && !playerSuccess) {
                        // 如果是alert节点且失败了，则判断是否需要终止
                        playerSuccess = currentNode != null && currentNode.getFail() == GNode.INDEX_NEXT;
                    }
                } else {
                    playerSuccess = true;
                }
            } catch (Exception e) {
                session.incrementCount();
                if (session.getCount() > onceMax) {
                    session.resetCount();
                    playerSuccess = false;
                }
            }
            // This is the pause point between steps.
            if (controller != null && controller.isResumed()) {
                notifyStep(5, null, session.getCurrentRecord(), currentNode);  // EVENT_PAUSED
                controller.suspend();
            }
        }
        return playerSuccess;
    }

    // 返回执行结果和对应的pageHandle
    public final Pair<Boolean, ActionPlayer> performPage() throws InterruptedException {
        if (listening)
            screenHelper.clickSkipButton();
        ShortcutPageRecord currentRecord = session.getCurrentRecord();
        boolean posSuccess = false;
        ActionPlayer pageHandle = null;
        if (currentRecord == null) {
            session.resetCount();
        } else {
            if (session.getCount() > 0) {
                new StringBuilder().append("当前重试跳转").append(session.getCurrentRecord().getContentDesc())
                        .append(session.getCount()).append("次");
            }
            // The previous player is kept so that the new one's runAfter can build on what the
            // last step left behind.
            if (session.getPlayer() != null)
                pageHandle = session.getPlayer();

            // 将正在执行的record和对应的处理执行器赋值记录到session中
            ActionPlayer newHandle = createPageHandle(host, controller, session.getCurrentRecord(), session.getTree().getCurrentNode());
            // Stored even when null, so the session never keeps a player from an earlier record.
            session.setPlayer(newHandle);
            new StringBuilder().append("创建pageHandle：").append(newHandle);
            if (newHandle != null) {
                if (listening) {
                    // Popups are closed on the wait executor while this thread waits below.
                    screenHelper.closePopupAsync(waitExecutor, host.getCallback());
                }
                try {
                    // A timeout here is expected and only delays the step by the waiter's default
                    // timeout.
                    if (controller != null)
                        controller.waitForDefaultTimeout();
                } catch (TimeoutException ignored) {
                }
                // Checked after the wait because abortExecution may have stopped the run
                // meanwhile; executeTask returns when it catches this.
                if (!isRunning()) throw new InterruptedException("automation is stopped");
                newHandle.setRuntime(this);
                newHandle.setTaskListener(listener);
                posSuccess = newHandle.runAfter(pageHandle);
            }
            pageHandle = newHandle;
        }

        return new Pair<>(posSuccess, pageHandle);
    }

    public void notifyRecords(PageNode[] nodes) {
        if (listener != null) {
            listener.onArray(nodes);
        }
    }

    public void notifyStep(int event, ShortcutLog.AutomationInfo info, ShortcutPageRecord record, GNode node) {
        // Once stopped, event codes below 99 are dropped, while the end codes from 100 up are
        // still delivered.
        if (!isRunning() && event < 99) return;  // 停止后仍派发结束类事件（>=100）
        if (listener != null) {
            listener.onStep(event, info, record, node);
        }
    }

    // 获取当前runtime执行的Task的信息
    public AutomationTask getTaskItem() {
        return session.getTree();
    }

    // 获取当前runtime执行的PageStack
    public PageStack getSession() {
        return session;
    }

    // Source of PageStack history
    public final PageNode[] getStateHistory() {
        List<PageNode> nodes = new LinkedList<>();
        if (session != null) {
            nodes.add(0, session.snapshot());
        }
        if (previousSessions != null) {
            for (int i = 0; i < previousSessions.size(); i++) {
                nodes.add(0, previousSessions.get(i).snapshot());
            }
        }
        return nodes.toArray(new PageNode[0]);
    }

    /**
     * Null until runTasks has created the session.
     */
    public List<Variate> getVariates() {
        if (session != null)
            return session.getTree().getVariates();
        return null;
    }

    @Override
    public void run() {
        // The looper must be prepared before the handler is built, because the Handler binds to
        // this thread's looper.
        Looper.prepare();
        handler = new Handler(this);
        if (taskExecutor != null) {
            // Set before submitting runTasks so that its loop condition is true from the start.
            setRunning(true);
            taskExecutor.execute(this::runTasks);
        }
        // Blocks until release or runTasks quits the looper.
        Looper.loop();
    }

    @Override
    public boolean handleMessage(@NonNull Message message) {
        // Code 1 is what postEvent sends; the event is logged and checked for app switches, then
        // the waiter's result is returned.
        if (message.what == 1) {
            AccessibilityEvent event = (AccessibilityEvent) message.obj;
            onAccessibilityEvent(event);
            if (controller != null)
                return controller.handleEventMessage(message);
        }
        // Other messages are reported as handled.
        return true;
    }

    @Override
    public void start() {
        super.start();
    }

    public int getRetryCount() {
        return session.getCount();
    }

    /**
     * Completing fails only when the future is still pending, so a capture that already delivered
     * keeps its bitmap.
     */
    public static void timeoutScreenCapture(CompletableFuture<?> future) {
        future.completeExceptionally(new TimeoutException());
    }

    /**
     * The future completes with the first of the captured bitmap or a TimeoutException 5000 ms
     * later; with no capture client it fails at once.
     */
    public static CompletableFuture<Bitmap> captureScreen(AccessibilityHost host) {
        CompletableFuture<Bitmap> future = new CompletableFuture<>();
        if (host.getCallback() == null) {
            future.completeExceptionally(new Exception("screen capture client is null"));
            return future;
        }
        host.postDelayed(() -> timeoutScreenCapture(future), 5000L);
        host.getCallback().capture(new CaptureCallback() {
            @Override
            public void onCapture(int i, String s, Bitmap bitmap) {
                future.complete(bitmap);
            }
        });
        return future;
    }

    /**
     * Type 0 uses the selector player unless an element path exists, type 1 the schema player,
     * type 2 the legacy player, type 8 chooses by action, and all other types map by action alone.
     */
    public static ActionPlayer createPageHandle(AccessibilityHost host, AccessibilityWaiter waiter, ShortcutPageRecord record, GNode node) {
        int type = record.getShortcutType();
        switch (type) {
            case 0: {
                if (record.getElementPath() == null) {
                    return new SelectorClickAction(record, host, waiter, node);
                } else {
                    return new LegacyAutomationTask(record, host, waiter, node);
                }
            }
            case 1: {
                return new SchemaAction(record, host, waiter, node);
            }
            case 2: {
                return new LegacyAutomationTask(record, host, waiter, node);
            }
            case 8: {
                // With type 8, global actions and constant-text input use the per-action mapping,
                // and any other action becomes a selector click.
                if (record.isGlobalAction()) {
                    return createHandleForAction(record.getAction(), host, waiter, record, node);
                } else {
                    if (record.getAction() == ShortcutPageRecord.ACTION_INPUT_CONSTANT_TEXT) {
                        return createHandleForAction(record.getAction(), host, waiter, record, node);
                    } else {
                        return new SelectorClickAction(record, host, waiter, node);
                    }
                }
            }
            default:
                return createHandleForAction(record.getAction(), host, waiter, record, node);
        }
    }

    /**
     * Several actions share a player, for example back, home and recents all map to GlobalAction;
     * an unknown action returns null, which performPage reports as a failed step.
     */
    public static ActionPlayer createHandleForAction(int action, AccessibilityHost host, AccessibilityWaiter waiter, ShortcutPageRecord record, GNode node) {
        switch (action) {
            case ShortcutPageRecord.ACTION_CLICK:
            case ShortcutPageRecord.ACTION_FIND:
            case ShortcutPageRecord.ACTION_LONG_CLICK:
                return new SelectorClickAction(record, host, waiter, node);
            case ShortcutPageRecord.ACTION_BACK:
            case ShortcutPageRecord.ACTION_HOME:
            case ShortcutPageRecord.ACTION_RECENTS:
            case ShortcutPageRecord.ACTION_SCREENSHOT:
            case ShortcutPageRecord.ACTION_QUICK_SETTING:
            case ShortcutPageRecord.ACTION_NOTIFICATION:
            case ShortcutPageRecord.ACTION_SPLIT_SCREEN:
                return new GlobalAction(record, host, waiter, node);
            case ShortcutPageRecord.ACTION_DISPATCH_GESTURE:
                return new GestureAction(record, host, waiter, node);
            case ShortcutPageRecord.ACTION_INPUT_CONSTANT_TEXT:
                return new InputTextAction(record, host, waiter, node);
            case ShortcutPageRecord.ACTION_SHOW_DIALOG:
                return new AlertAction(record, host, waiter, node);
            case ShortcutPageRecord.ACTION_OPEN_APP:
                return new OpenAppAction(record, host, waiter, node);
            case ShortcutPageRecord.ACTION_READ_CLIPBOARD:
                return new ClipboardAction(record, host, waiter, node);
            case ShortcutPageRecord.ACTION_HTTP_REQUEST:
                return new HttpRequestAction(record, host, waiter, node);
            case ShortcutPageRecord.ACTION_PICTURE:
                return new ImageMatchAction(record, host, waiter, node);
            case ShortcutPageRecord.ACTION_AREA_RANDOM:
            case ShortcutPageRecord.ACTION_AREA_ORDER:
                return new ClickAreaAction(record, host, waiter, node);
            case ShortcutPageRecord.ACTION_CONDITION:
                return new ConditionStep(record, host, waiter, node);
            case ShortcutPageRecord.ACTION_COLOR_CLICK:
                return new ColorClickStep(record, host, waiter, node);
            case ShortcutPageRecord.ACTION_OPEN_LINK:
                return new OpenUrlAction(record, host, waiter, node);
            case ShortcutPageRecord.ACTION_ROUND:
            case ShortcutPageRecord.ACTION_ROUND_END:
                return new RoundConditionAction(record, host, waiter, node);
            case ShortcutPageRecord.ACTION_CONTENT_EXTRACT:
                return new VariateExtractor(record, host, waiter, node);
            case ShortcutPageRecord.ACTION_VARIATE_OERPATE:
                return new VariateExpressionAction(record, host, waiter, node);
            case ShortcutPageRecord.ACTION_FULL_PAGE_FIND:
                return new NodeFindAction(record, host, waiter, node);
            default:
                return null;
        }
    }

    /**
     * Unknown codes come back as their decimal text, so 42 yields "42".
     */
    public static String eventName(int event) {
        switch (event) {
            case 1:
                return "EVENT_EXECUTE";
            case 2:
                return "EVENT_RETRY";
            case 3:
                return "EVENT_NEXT_STEP";
            case 4:
                return "EVENT_REQUEST_PAUSE";
            case 5:
                return "EVENT_PAUSED";
            case 6:
                return "EVENT_FAIL_PAUSED";
            case 7:
                return "EVENT_WAIT_INPUT";
            case 10:
                return "EVENT_RESUME";
            case 11:
                return "EVENT_PRE_WAIT";
            case 12:
                return "EVENT_AFTER_WAIT";
            case 100:
                return "EVENT_COMPLETE";
            case 101:
                return "EVENT_FAIL";
            case 102:
                return "EVENT_INTERRUPT";
            default:
                return "" + event;
        }
    }

    // 单独执行一条record，可选超时后中断
    public static CompletableFuture<Boolean> executeRecord(int type, String tag, AccessibilityHost host, ShortcutPageRecord record, GNode node,
            List<Variate> variates, File logFile, long timeoutMillis) {
        CompletableFuture<Boolean> future = new CompletableFuture<>();
        List<AutomationTask> tasks = ListUtils.newLinkedList();
        AutomationTask task = new AutomationTask(record.getPackageName(), ListUtils.listOf(new ShortcutPageRecord[]{record}), null,
                ListUtils.listOf(new GNode[]{node}), variates);
        // Opening the app is turned off for this single-record task.
        task.setOpenApp(false);
        task.setType(type);
        task.setTag(tag);
        task.setLogFile(logFile);
        tasks.add(task);
        AutomationThread thread = new AutomationThread(host, tasks);
        thread.setListener(new PlaybackController.PlaybackListener() {
            @Override
            public void onError(int error, String message, List<ShortcutLog.AutomationInfo> infos) {
                future.complete(error == 0);
            }
        });
        thread.start();
        // A positive timeout aborts the thread later through a Timer; if the run has already ended
        // by then, the abort reports nothing.
        if (timeoutMillis > 0L) {
            try {
                new Timer().schedule(new TimerTask() {
                    @Override
                    public void run() {
                        thread.abortExecution();
                    }
                }, timeoutMillis);
            } catch (Exception e) {
                future.completeExceptionally(e);
            }
        }
        return future;
    }

    public static void timeoutLogCapture(CompletableFuture<?> future) {
        future.completeExceptionally(new TimeoutException());
    }

    /**
     * Runs off the playback thread; it dumps the whole window tree, captures a screenshot and
     * waits for the file write, so the returned file exists once this returns.
     */
    private File captureLogFile(ShortcutPageRecord pageRecord, GNode pageGNode, ActionPlayer task) {
        ShortcutLog.AutomationInfo info = new ShortcutLog.AutomationInfo();
        StringBuilder layout = new StringBuilder();
        AccessibilityHelper.dumpNodeXml(host.getRootNode(), 0, layout);
        info.layout = layout.toString();
        info.pageRecord = pageRecord;
        info.pageGNode = pageGNode;
        attachScreenshot(info);
        attachAccEvents(info);
        if (task != null) {
            info.message  = task.getLogText();
        }
        return writeLogFileAsync(info).join();
    }

    private File writeLogFile(ShortcutLog.AutomationInfo info, long id) {
        // Only fields marked with Gson's Expose annotation are written.
        String content = new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create().toJson(info);
        File dir = ShortcutLog.getCurAutomationLogDir(host.getAppContext());
        // The file name comes from the millisecond passed in by writeLogFileAsync.
        String name = "automation_" + id;
        ShortcutLog.saveToFile(host.getAppContext(), content.getBytes(StandardCharsets.UTF_8), dir, name);
        return new File(dir, name);
    }

    public final CompletableFuture<File> writeLogFileAsync(ShortcutLog.AutomationInfo info) {
        // The timestamp is taken on the calling thread, so the name reflects when the log was
        // requested, not when it was written.
        long current = System.currentTimeMillis();
        return CompletableFuture.supplyAsync(() -> writeLogFile(info, current));
    }

    public final CompletableFuture<File> captureLogFileAsync(ActionPlayer task, ShortcutPageRecord record, GNode node) {
        return CompletableFuture.supplyAsync(() -> captureLogFile(record, node, task));
    }

    /**
     * Logs one finished step: failures are logged at once with the player's own element and
     * images, successes by a full background capture.
     */
    public final void recordStep(ActionPlayer task, List<ShortcutLog.AutomationInfo> infos, boolean posSuccess) {
        if (task == null)
            return;
        ShortcutPageRecord pageRecord = task.getPageRecord();
        GNode gnode = task.getNode();

        // Dropping the oldest entry when there are more than 20 keeps at most 21; dropped writes
        // still run, but runTasks no longer waits for them.
        if (pendingLogFutures.size() > 20) {
            pendingLogFutures.remove(0);
        }

        // 执行失败的话把 Layout，界面，当前record，当前GNode一起记录下来
        if (!posSuccess) {
            // Failed alert steps are not logged.
            if (pageRecord.getAction() != ShortcutPageRecord.ACTION_SHOW_DIALOG) {
                ShortcutLog.AutomationInfo info = new ShortcutLog.AutomationInfo();
                StringBuilder layout = new StringBuilder();
                // The layout comes from the element the player matched, or from the whole window
                // when it matched none.
                if (task.getElement() != null)
                    AccessibilityHelper.dumpElementXml(task.getElement(), 0, layout);
                else
                    AccessibilityHelper.dumpNodeXml(host.getRootNode(), 0, layout);
                info.layout = layout.toString();
                info.pageRecord = pageRecord;
                info.pageGNode = gnode;
                // The player's cropped image is kept at full quality, and a fresh screenshot is
                // taken at quality 70 only when there is none.
                if (task.getCropBitmap() != null)
                    attachScreenImage(info, task.getCropBitmap(), 100);
                else
                    attachScreenshot(info);
                attachAccEvents(info);
                if (task.getFullBitmap() != null)
                    attachMatchPic(info, task.getFullBitmap());

                info.message  = task.getLogText();

                // Added to the caller's list before the file write starts, so the list reflects
                // the failure right away.
                addLog(infos, info);
                pendingLogFutures.add(writeLogFileAsync(info));
            }
        } else {
            pendingLogFutures.add(captureLogFileAsync(task, pageRecord, gnode));
        }
    }

    /**
     * Blocks the caller for up to about 3 s; a timeout or capture error is swallowed and
     * screenBase64 stays unset.
     */
    public final void attachScreenshot(ShortcutLog.AutomationInfo info) {
        if (info == null) return;
        try {
            if (host.getCallback() == null) return;
            CompletableFuture<Bitmap> future = new CompletableFuture<>();
            host.postDelayed(() -> timeoutLogCapture(future), 3000L);
            host.getCallback().capture(new CaptureCallback() {
                @Override
                public void onCapture(int i, String s, Bitmap bitmap) {
                    future.complete(bitmap);
                }
            });
            // join throws on the timeout, which the catch below absorbs.
            Bitmap bitmap = future.join();
            attachScreenImage(info, bitmap, 70);
        } catch (Exception e) {
        }
    }

    /**
     * Stores the bitmap as base64 WebP at the given quality; a null bitmap or an encoding error
     * leaves the field unchanged.
     */
    public final void attachScreenImage(ShortcutLog.AutomationInfo info, Bitmap bitmap, int quality) {
        if (info == null) return;
        try {
            if (bitmap != null) {
                String base64 = BitmapEncoder.toBase64Webp(bitmap, quality);
                info.screenBase64 = base64;
            }
        } catch (Exception e) {
        }
    }

    /**
     * Same encoding at full quality, stored as the matching image rather than the screenshot.
     */
    public final void attachMatchPic(ShortcutLog.AutomationInfo info, Bitmap bitmap) {
        if (info == null) return;
        try {
            if (bitmap != null) {
                String base64 = BitmapEncoder.toBase64Webp(bitmap, 100);
                info.matchPicBase64 = base64;
            }
        } catch (Exception e) {

        }
    }

    public final void attachAccEvents(ShortcutLog.AutomationInfo info) {
        if (info == null) return;
        try {
            Gson gson =new Gson();
            // The same monitor as onAccessibilityEvent, so the list is not changed while Gson
            // walks it.
            synchronized (this) {
                info.accEventInfo = gson.toJson(accEventLog);
            }
        } catch (Exception e) {

        }
    }

    /**
     * Removing the oldest entry once the size passes 200 before adding keeps at most 201 entries.
     */
    public final synchronized void addLog(List<ShortcutLog.AutomationInfo> infos, ShortcutLog.AutomationInfo info) {
        if (infos.size() > 200)
            infos.remove(0);
        infos.add(info);
    }
}

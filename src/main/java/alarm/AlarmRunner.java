/*
 * Runs fired alarms one at a time: executeAlarm records a history row, then routes the alarm by
 * screen state through the screen, queue and precondition strategies until startExecuteShortcut
 * performs either an AppSkill or a custom shortcut. The shared IdListStore holds four id lists,
 * used here as the run queue (first), tasks waiting for the user to unlock (second), tasks waiting
 * on an unlock action (third) and a one-task marker for the run in progress (fourth). Each
 * finishing callback writes the result into today's history row, drops the id from the first and
 * fourth lists and starts the next queued task. A screen receiver, a wake lock and an EventBus
 * subscription stay active while work remains, and releaseResources drops them.
 */
package alarm;

import android.annotation.SuppressLint;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.PowerManager;

import androidx.preference.PreferenceManager;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import component.MainApplicationApi;
import app.db.dao.AlarmHistoryRepository;
import app.db.dao.AlarmTriggerDao;
import app.entry.AlarmEntry;
import app.entry.Entry;
import event.Event;
import app.service.ShortcutManager2;
import app.skill.SkillCallback;
import app.util.AccountUtils;
import app.util.CalendarUtils;
import app.util.DeviceUtils;
import app.util.IdListStore;

import com.velsatro.db.model.AlarmHistory;
import com.velsatro.db.model.AlarmTrigger;
import com.velsatro.db.model.CustomShortcut;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.ThreadMode;

import pcg.talkbackplus.AssistantService;
import com.velsatro.base.overlay.OverlayResult;
import pcg.talkbackplus.ScreenStateReceiver;
import pcg.talkbackplus.TalkbackplusApplication;
import pcg.talkbackplus.framework.ComponentManager;
import pcg.talkbackplus.overlay.DialogOverlayAlarm;
import pcg.talkbackplus.shortcut.ShortcutExecuteOverlay;
import pcg.talkbackplus.skill.AppSkill;
import pcg.talkbackplus.skill.CustomShortcutSkill;
import pcg.talkbackplus.skill.entry.VirtualEntry;

public class AlarmRunner {

    /**
     * Set by getInstance with double-checked locking; volatile makes the fully built runner
     * visible to other threads.
     */
    public static volatile AlarmRunner instance;
    public PowerManager powerManager;
    public PowerManager.WakeLock wakeLock;
    public ScreenStateReceiver overlayManager;
    public AlarmListener listener;
    public Context context;
    public IdListStore taskQueue;

    /**
     * Takes the IdListStore singleton, so every id list used below is state shared through that
     * store rather than held by this object.
     */
    public AlarmRunner(Context context) {
        this.context = context;
        this.taskQueue = IdListStore.getInstance();
        this.taskQueue.setCurrentId(10001);
    }

    /**
     * Only the first caller's context is kept; once the instance exists, later contexts are
     * ignored.
     */
    public static AlarmRunner getInstance(Context context) {
        if (instance == null) {
            synchronized (AlarmRunner.class) {
                if (instance == null) {
                    instance = new AlarmRunner(context);
                }
            }
        }
        return instance;
    }

    public final AlarmTrigger getTrigger(int id) {
        return new AlarmTriggerDao(context).getTriggerById(id);
    }

    /**
     * Reports whether a shortcut run is already in progress. When the main component API is
     * present, it asks whether the remote side is ready or running; otherwise it asks the
     * assistant service's shortcut manager or looks for a shown ShortcutExecuteOverlay. If neither
     * host is available, the result is false.
     */
    public final boolean isTaskBlocked() {
        MainApplicationApi activityHost = TalkbackplusApplication.getMainComponentApi();
        boolean isCustomShortcutRunning = false;
        if (activityHost != null) {
            isCustomShortcutRunning = TalkbackplusApplication.getMainComponentApi().isRemoteReady() || TalkbackplusApplication.getMainComponentApi().isRemoteRunning();
        }else {
            if (AssistantService.getInstance() != null) {
                isCustomShortcutRunning = AssistantService.getInstance().getShortcutManager().isExecuting() || ComponentManager.findOverlay(ShortcutExecuteOverlay.class) != null;
            }
        }
        return isCustomShortcutRunning;
    }

    /**
     * Resets the record-permission flag at the start of each alarm, so a value left by an earlier
     * run does not make checkTaskState or doUnlockAndExecute treat the new alarm as blocked.
     */
    public final void clearRecordPermissionRequest() {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putBoolean("request_record_permission", false);
        editor.apply();
    }

    /**
     * Writes the outcome into the history row that recordHistory inserted for this trigger today;
     * if findLatestHistory finds no row from today, nothing is saved.
     */
    public final void saveExecuteResult(int triggerId, String result, String errorMessage) {
        AlarmHistory history = findLatestHistory(triggerId);
        if (history != null) {
            history.execute_state = result;
            history.fail_reason = errorMessage;
            new AlarmHistoryRepository(context).updateById(history.id, history);
        }
    }

    /**
     * Stamps the start time on today's history row just before a skill runs; with no row there is
     * no update.
     */
    public final void saveExecuteTime(int triggerId) {
        AlarmHistory history = findLatestHistory(triggerId);
        if (history != null) {
            history.execute_time = System.currentTimeMillis();
            new AlarmHistoryRepository(context).updateById(history.id, history);
        }
    }

    /**
     * has_join_await is set when a task is parked for unlock and cleared when dialog 1002 is
     * answered with either button; runReconditionsStrategy reads it to decide whether to show that
     * dialog.
     */
    public final void updateAwaitFlag(int id, boolean flag) {
        AlarmTriggerDao alarmDao = new AlarmTriggerDao(context);
        alarmDao.setHasJoinAwait(flag, id);
    }

    /**
     * Any exception from the keyguard lookup is swallowed, and the screen is then treated as
     * unlocked.
     */
    public final boolean isScreenLocked() {
        boolean screenLock = false;
        try {
            KeyguardManager keyguardManager = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
            screenLock = keyguardManager.inKeyguardRestrictedInputMode();
        }catch (Exception e) {
        }
        return screenLock;
    }

    /**
     * Walks the repository's list from the end and returns the last entry, in list order, whose
     * trigger time falls today; a null list or no entry from today gives null.
     */
    public final AlarmHistory findLatestHistory(int id) {
        List<AlarmHistory> histories = new AlarmHistoryRepository(context).findByShortcutId(id);
        if (histories == null) {
            return null;
        }
        for (int i = histories.size() - 1; i >= 0; i--) {
            long triggerTime = histories.get(i).trigger_time;
            if (CalendarUtils.isToday(triggerTime)) {
                return histories.get(i);
            }
        }
        return null;
    }

    /**
     * Applies the trigger's running setting when another run blocks this one. Value 1 records a
     * failure and releases resources, 2 adds the task to the run queue to wait its turn, and 3
     * stops the current run and puts this task first. Any other value leaves the task neither
     * queued nor given a result.
     */
    public final void runQueueStrategy(int taskId) {
        AlarmTrigger trigger = getTrigger(taskId);
        if (trigger != null) {
            new StringBuilder().append("queueStrategy-running=").append(trigger.running);
            if (trigger.running == 1) {
                saveExecuteResult(taskId, "执行失败", "有排队任务状态下终止任务");
                releaseResources();
            }else if (trigger.running == 2) {
                addExecuteTask(taskId);
            }else if (trigger.running == 3) {
                // 立即执行
                stopCurrentAndExecuteNext(taskId);
            }
        } else {
            // A missing trigger row ends the run with a failure result.
            saveExecuteResult(taskId, "执行失败", "定时任务丢失");
            releaseResources();
        }
    }

    /**
     * Decides how the head of the run queue starts, with the checks in this order. A parked task
     * (lock 2 with has_join_await 1) gets dialog 1002. Lock 3 runs with no dialog even when tips
     * is 1. Tips 1 shows the countdown dialog 1001, and anything else runs at once.
     */
    public final void runReconditionsStrategy(int taskId) {
        AlarmTrigger trigger = getTrigger(taskId);
        if (trigger != null) {
            new StringBuilder().append("reconditionsStrategy-lock=").append(trigger.lock).append(",hasJoin=")
                    .append(trigger.has_join_await).append(",hasLock=").append(trigger.has_locked).append(",tips=")
                    .append(trigger.tips);
            if (trigger.lock == 2 && trigger.has_join_await == 1) {
                showDialog(taskId, 1002, trigger);
            }else if (trigger.lock == 3) {
                startExecuteShortcut(taskId);
            }else if (trigger.tips == 1) {
                showDialog(taskId, 1001, trigger);
            }else {
                // 直接执行
                startExecuteShortcut(taskId);
            }
        } else {
            saveExecuteResult(taskId, "执行失败", "定时任务丢失");
            releaseResources();
        }
    }

    /**
     * Both dialog paths end in handleOverlayResult; the two wrappers differ only in which launcher
     * delivers the result.
     */
    private void onDialogResultFirst(int taskId, int dialogType, OverlayResult result) {
        handleOverlayResult(taskId, dialogType, result);
    }

    private void onDialogResultSecond(int taskId, int dialogType, OverlayResult result) {
        handleOverlayResult(taskId, dialogType, result);
    }

    /**
     * Handles an alarm that fires while the screen is locked or off. The listener hears the
     * trigger's lock value first. Then lock 1 fails the run, lock 2 parks the task until the user
     * unlocks, and lock 3 wakes the screen and tries the unlock action; other lock values do
     * nothing more.
     */
    public final void runScreenStrategy(int taskId, boolean isScreenOn) {
        AlarmTrigger trigger = getTrigger(taskId);
        if (trigger != null) {
            new StringBuilder().append("screenStrategy-lock=").append(trigger.lock);

            if (listener != null) {
                listener.onLockStateChanged(trigger.lock);
            }

            if (trigger.lock == 1) {
                // 直接终止
                saveExecuteResult(taskId, "执行失败", "锁屏状态下终止任务");
                releaseResources();
            }else if (trigger.lock == 2) {
                addAwaitAndMonitor(taskId);
            }else if (trigger.lock == 3) {
                new StringBuilder().append("screenStrategy-screenOn=").append(isScreenOn);
                wakeScreenAndExecute(taskId);
            }
        } else {
            saveExecuteResult(taskId, "执行失败", "定时任务丢失");
            releaseResources();
        }
    }

    /**
     * Runs on the main thread for every EventBus Event<Bundle> while the runner is registered;
     * only the shortcut-result type causes a re-check, which starts the next queued task when
     * nothing blocks.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onShortcutExecuteResult(Event<Bundle> event) {
        if (event.getType().equals("MESSAGE_ON_SHORTCUT_EXECUTE_RESULT")) {
            checkTaskState(-1);
        }
    }

    private void recheckTasks() {
        checkTaskState(-1);
    }

    private void recheckTasksLater() {
        checkTaskState(-1);
    }

    /**
     * Adds the id to the run queue through the store; startExecuteTask only ever runs the id at
     * index 0.
     */
    public final void addExecuteTask(int taskId) {
        new StringBuilder().append("addExecuteTask-taskId=").append(taskId);
        taskQueue.addFirstId(taskId);
    }

    /**
     * Used when the dialog reports that the screen went off: every queued task moves to the
     * unlock-wait list, so the next user-present event runs them again. The copy must come before
     * the clear, or the queued ids would be lost.
     */
    public final void addExecuteToAwait() {
        taskQueue.getSecondIds().addAll(taskQueue.getFirstIds());
        taskQueue.clearFirstIds();
        new StringBuilder().append("addExecuteToAwait-size=").append(taskQueue.getFirstIds().size());
    }

    /**
     * Parks a task until the user unlocks and sets its has_join_await flag, which later makes
     * runReconditionsStrategy ask through dialog 1002 before running it.
     */
    public final void addAwaitTask(int taskId) {
        new StringBuilder().append("addAwaitTask-taskId=").append(taskId);
        taskQueue.addSecondId(taskId);
        updateAwaitFlag(taskId, true);
    }

    /**
     * Holds a task that needs the unlock action; addUnlockToExecute or addAwaitToExecute later
     * moves it to the front of the run queue.
     */
    public final void addUnlockTask(int taskId) {
        new StringBuilder().append("addUnlockTask-taskId=").append(taskId);
        taskQueue.addThirdId(taskId);
    }

    /**
     * Rebuilds the run queue when the user unlocks: unlock-action tasks come first, then
     * unlock-wait tasks, then whatever was already queued. For example, first [5], third [7] and
     * second [9] give first [7, 9, 5]. The second and third lists are emptied in every branch.
     */
    public final void addAwaitToExecute() {
        if (taskQueue.getFirstIds().size() > 0) {
            List<Integer> tmp = new ArrayList<>(taskQueue.getFirstIds());
            taskQueue.clearFirstIds();
            taskQueue.getFirstIds().addAll(taskQueue.getThirdIds());
            taskQueue.getFirstIds().addAll(taskQueue.getSecondIds());
            taskQueue.getFirstIds().addAll(tmp);
        } else if (taskQueue.getThirdIds().size() > 0) {
            taskQueue.getFirstIds().addAll(taskQueue.getThirdIds());
            taskQueue.getFirstIds().addAll(taskQueue.getSecondIds());
        } else {
            taskQueue.getFirstIds().addAll(taskQueue.getSecondIds());
        }
        // This test runs before clearThirdIds. When unlock-action ids are present, this call
        // merges the lists but starts nothing.
        if (taskQueue.getThirdIds().size() == 0) checkTaskState(-1);
        taskQueue.clearThirdIds();
        taskQueue.clearSecondIds();
        new StringBuilder().append("addAwaitToExecute-size=").append(taskQueue.getFirstIds().size());
    }

    /**
     * Puts the unlock-action tasks ahead of the existing run queue and empties their list, then
     * posts the re-check to the main thread instead of running it inline.
     */
    public final void addUnlockToExecute() {
        List<Integer> tmp = new ArrayList<>(taskQueue.getFirstIds());
        taskQueue.clearFirstIds();
        taskQueue.getFirstIds().addAll(taskQueue.getThirdIds());
        taskQueue.getFirstIds().addAll(tmp);
        taskQueue.clearThirdIds();
        new StringBuilder().append("addUnlockToExecute-size=").append(taskQueue.getFirstIds().size());
        TalkbackplusApplication.getInstance().postToMain(() -> recheckTasks());
    }

    /**
     * Central gate for starting work, where taskId -1 only re-checks without adding anything to
     * the queue. A shortcut run, a pending record-permission request or a shown alarm dialog
     * counts as busy, and a real id then goes to runQueueStrategy. Otherwise the id is queued and
     * the queue head is started; that head may be a different id if others were queued first.
     */
    public final void checkTaskState(int taskId) {
        new StringBuilder().append("checkTaskState-id=").append(taskId);
        boolean isCustomShortcutRunning = isTaskBlocked();
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        boolean requestRecordPermission = sharedPreferences.getBoolean("request_record_permission", false);
        boolean alarmDialogShow = sharedPreferences.getBoolean("alarm_dialog_show", false);
        new StringBuilder().append("checkTaskState-isCustomShortcutRunning=").append(isCustomShortcutRunning);
        new StringBuilder().append("checkTaskState-requestRecordPermission=").append(requestRecordPermission);
        new StringBuilder().append("checkTaskState-alarmDialogShow=").append(alarmDialogShow);
        if (isCustomShortcutRunning || requestRecordPermission || alarmDialogShow) {
            if (taskId != -1) {
                runQueueStrategy(taskId);
            }
        } else {
            if (taskId != -1) {
                addExecuteTask(taskId);
            }
            startExecuteTask();
        }
    }

    /**
     * The power manager and wake lock are built once and reused. acquire(2000) gives the lock a
     * two-second timeout, so it lapses on its own even if releaseResources is never reached.
     */
    @SuppressLint("InvalidWakeLockTag")
    public final void wakeScreenAndExecute(int taskId) {
        if (powerManager == null) {
            powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        }
        if (wakeLock == null) {
            wakeLock = powerManager.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK
                    | PowerManager.ACQUIRE_CAUSES_WAKEUP, "target");
        }
        wakeLock.acquire(2000);
        doUnlockAndExecute(taskId);
    }

    /**
     * Inserts the history row that saveExecuteTime and saveExecuteResult later update;
     * trigger_time is set to now, so findLatestHistory matches it the same day.
     */
    public final void recordHistory(int id) {
        AlarmTrigger trigger = getTrigger(id);
        AlarmHistory history = new AlarmHistory();
        history.shortcut_id = trigger.id;
        history.alarm_name = trigger.name;
        history.shortcut_name = trigger.name_custom;
        history.expect_time = trigger.time;
        history.trigger_time = System.currentTimeMillis();
        new AlarmHistoryRepository(context).insert(history);
    }

    /**
     * Registers the screen receiver so that a user-present event moves unlock-waiting tasks into
     * the run queue; screen-on and screen-off events are ignored. releaseResources unregisters it
     * once the run queue and the unlock-wait list are both empty.
     */
    public final void startMonitor() {
        overlayManager = ScreenReceiverProvider.getInstance(context).getReceiver();
        overlayManager.setListener(new ScreenStateReceiver.ScreenStateListener() {
            @Override
            public void onScreenOn() {
            }

            @Override
            public void onUserPresent() {
                enqueueAwait(AlarmRunner.this);
            }

            @Override
            public void onScreenOff() { }
        });
        overlayManager.register();
    }

    public final void addAwaitAndMonitor(int taskId) {
        addAwaitTask(taskId);
        startMonitor();
    }

    /**
     * Parks the task in the unlock-action list, then runs the trigger's lock_action_id custom
     * shortcut without screen recording. A result or a permission failure moves unlock tasks to
     * the front of the run queue and re-checks. onInvalid drops the task and records an unlock
     * failure, and the perform callback's onFinish does nothing here.
     */
    public final void executeUnlock(int taskId) {
        addUnlockTask(taskId);
        AlarmTrigger trigger = getTrigger(taskId);
        ShortcutManager2 shortCutManager = new ShortcutManager2(context);
        long actionId = trigger.lock_action_id;
        new StringBuilder().append("executeUnlock-action-id=").append(actionId);
        CustomShortcut shortcut = shortCutManager.getShortcutIndex().findById(actionId);
        CustomShortcutSkill skill = new CustomShortcutSkill((Entry) null);
        skill.setEntry(new AlarmEntry(context, new VirtualEntry()));
        skill.setShortcutId(actionId);
        skill.setShortcut(shortcut);
        skill.setServiceName("customShortcut.alias");
        skill.setNeedScreenRecord(false);
        skill.setSkipNextResult(true);
        skill.setCallback(new CustomShortcutSkill.PerformCallback() {
            @Override
            public void onResult() {
                enqueueUnlock(AlarmRunner.this);
            }

            @Override
            public void onPermissionFail() {
                enqueueUnlock(AlarmRunner.this);
            }

            @Override
            public void onInvalid() {
                getTaskQueue(AlarmRunner.this).removeThirdId(taskId);
                finishTask(AlarmRunner.this, taskId, "执行失败", "屏幕解锁失败");
            }
        });
        skill.perform(context, new SkillCallback() {
            @Override
            public void onFinish() {

            }
        });
    }

    /**
     * Opens the alarm dialog overlay with the trigger's custom name, and type 1001 also passes a
     * 5000 ms countdown. In STATE_RUNNING assistant mode the intent goes through the application;
     * otherwise ComponentManager starts the overlay, and both results reach handleOverlayResult.
     */
    public final void showDialog(int taskId, int dialogType, AlarmTrigger trigger) {
        new StringBuilder().append("showDialog-reconditionsType=").append(dialogType);
        Intent intent = new Intent(context, DialogOverlayAlarm.class);
        intent.putExtra("name", trigger.name_custom);
        if (dialogType == 1001) {
            intent.putExtra("countDownTime", 5000L);
        }
        if (TalkbackplusApplication.getInstance().getAssistantMode() == AssistantService.STATE_RUNNING) {
            TalkbackplusApplication.getInstance().sendIntent(intent, (r) -> {
                onDialogResultFirst(taskId, dialogType, r);
            });
        }else {
            ComponentManager.startOverlay(context.getApplicationContext(), intent, (r) -> {
                onDialogResultSecond(taskId, dialogType,r);
            });
        }

    }

    /**
     * Acts on the dialog key only when AccountUtils.isRestricted() is false. button1 drops the
     * task from the run queue, records the stop and re-checks for the next task; button2 runs the
     * task. onScreenOff moves the whole run queue to the unlock-wait list and starts monitoring,
     * and any other key does nothing. For dialog 1002, either button clears has_join_await.
     */
    public final void handleOverlayResult(int taskId, int dialogType, OverlayResult result) {
        if (!AccountUtils.isRestricted()) {
            String key = result.getData().getStringExtra("key");
            if ("button1".equals(key)) {
                if (dialogType == 1002) {
                    updateAwaitFlag(taskId, false);
                }
                taskQueue.removeFirstId(taskId);
                saveExecuteResult(taskId, "执行失败", "根据提示弹窗选择终止执行任务");
                checkTaskState(-1);
            }else if ("button2".equals(key)) {
                if (dialogType == 1002) {
                    updateAwaitFlag(taskId, false);
                }
                startExecuteShortcut(taskId);
            }else if ("onScreenOff".equals(key)) {
                addExecuteToAwait();
                startMonitor();
            }
        }
    }

    /**
     * The fourth list acts as a one-task running slot: while it holds an id, this call does
     * nothing and the task stays at the queue head. action_type 4 runs an AppSkill by custom_id;
     * any other value runs a custom shortcut.
     */
    public final void startExecuteShortcut(int taskId) {
        if (taskQueue.getFourthIds().size() == 0) {
            new StringBuilder().append("startExecuteShortcut-id=").append(taskId);
            taskQueue.addFourthId(taskId);
            if (getTrigger(taskId).action_type == 4) {
                startExecuteAppSkill(taskId);
            }else {
                startExecuteCustomShortcut(taskId);
            }
        }
    }

    /**
     * Each callback clears the task from the run queue and the running slot before writing the
     * result and starting the next task. Clearing first is what lets startExecuteTask pick a
     * different head and lets startExecuteShortcut accept it.
     */
    public final void startExecuteAppSkill(int taskId) {
        new StringBuilder().append("startExecuteAppSkill-id=").append(taskId);
        saveExecuteTime(taskId);
        AlarmTrigger trigger = getTrigger(taskId);
        AppSkill skill = new AppSkill();
        skill.setSkillId(trigger.custom_id);
        skill.perform(context, new SkillCallback() {
            @Override
            public void onSpeechResult(String errorMessage) {
                getTaskQueue(AlarmRunner.this).removeFirstId(taskId);
                getTaskQueue(AlarmRunner.this).removeFourthId(taskId);
                finishTask(AlarmRunner.this, taskId, "执行失败", errorMessage);
                startExecuteTask(AlarmRunner.this);
            }

            @Override
            public void onFailure(int statusCode, String responseBody) {
                getTaskQueue(AlarmRunner.this).removeFirstId(taskId);
                getTaskQueue(AlarmRunner.this).removeFourthId(taskId);
                // Carries the run's result: code 0 is success, any other code a failure.
                if (statusCode == 0) {
                    finishTask(AlarmRunner.this, taskId, "执行成功", "");
                } else {
                    finishTask(AlarmRunner.this, taskId, "执行失败", "定时任务流程执行失败");
                }
                startExecuteTask(AlarmRunner.this);
            }

            @Override
            public void onFinish() {
                getTaskQueue(AlarmRunner.this).removeFirstId(taskId);
                getTaskQueue(AlarmRunner.this).removeFourthId(taskId);
                finishTask(AlarmRunner.this, taskId, "执行失败", "无障碍权限异常");
                startExecuteTask(AlarmRunner.this);
            }
        });
    }

    /**
     * Runs the trigger's custom_id as a custom shortcut and follows the same completion steps as
     * the app skill. onResult counts as success; a permission failure, an invalid run and the
     * perform callback's onFinish are failures with distinct reasons.
     */
    public final void startExecuteCustomShortcut(int taskId) {
        new StringBuilder().append("startExecuteCustomShortcut-id=").append(taskId);
        saveExecuteTime(taskId);
        AlarmTrigger trigger = getTrigger(taskId);
        CustomShortcutSkill skill = new CustomShortcutSkill((Entry) null);
        skill.setEntry(new AlarmEntry(context, new VirtualEntry()));
        skill.setShortcutId(trigger.custom_id);
        skill.setServiceName("customShortcut.alias");
        skill.setSkipNextResult(true);
        skill.setCallback(new CustomShortcutSkill.PerformCallback() {
            @Override
            public void onResult() {
                getTaskQueue(AlarmRunner.this).removeFirstId(taskId);
                getTaskQueue(AlarmRunner.this).removeFourthId(taskId);
                finishTask(AlarmRunner.this, taskId, "执行成功", "");
                startExecuteTask(AlarmRunner.this);
            }

            @Override
            public void onPermissionFail() {
                getTaskQueue(AlarmRunner.this).removeFirstId(taskId);
                getTaskQueue(AlarmRunner.this).removeFourthId(taskId);
                finishTask(AlarmRunner.this, taskId, "执行失败", "请求录屏权限失败");
                startExecuteTask(AlarmRunner.this);
            }

            @Override
            public void onInvalid() {
                getTaskQueue(AlarmRunner.this).removeFirstId(taskId);
                getTaskQueue(AlarmRunner.this).removeFourthId(taskId);
                finishTask(AlarmRunner.this, taskId, "执行失败", "定时任务流程执行失败");
                startExecuteTask(AlarmRunner.this);
            }
        });
        skill.perform(context, new SkillCallback() {
            @Override
            public void onFinish() {
                getTaskQueue(AlarmRunner.this).removeFirstId(taskId);
                getTaskQueue(AlarmRunner.this).removeFourthId(taskId);
                finishTask(AlarmRunner.this, taskId, "执行失败", "无障碍权限异常");
                startExecuteTask(AlarmRunner.this);
            }
        });
    }

    /**
     * Reads the head of the run queue without removing it; the id leaves the queue only in the run
     * callbacks or through dialog button1. An empty queue releases resources instead.
     */
    public final void startExecuteTask() {
        new StringBuilder().append("startExecuteTask-size=").append(taskQueue.getFirstIds().size());
        if (taskQueue.getFirstIds().size() > 0) {
            runReconditionsStrategy(taskQueue.getFirstIds().get(0));
        }else {
            releaseResources();
        }
    }

    /**
     * After one second the current run is stopped and this task is put first; after five seconds a
     * re-check starts it if nothing still blocks.
     */
    public final void stopCurrentAndExecuteNext(int taskId) {
        new StringBuilder().append("stopCurrentAndExecuteNextTask-id=").append(taskId);
        // 中止当前任务，继续执行新任务
        TalkbackplusApplication.getInstance().postToMainDelayed(() -> {
            resumeTask(taskId);
        }, 1000);

        // 5 秒后再次检查任务状态
        TalkbackplusApplication.getInstance().postToMainDelayed(() -> {
            recheckTasksLater();
        }, 5000);
    }

    /**
     * With the main component API present, the remote library is reloaded; otherwise the assistant
     * service stops its shortcut run. The id is inserted at index 0 directly, so it runs before
     * everything already queued.
     */
    private void resumeTask(int taskId) {
        if (TalkbackplusApplication.getMainComponentApi() != null) {
            TalkbackplusApplication.getMainComponentApi().reloadRemoteLib();
        } else if (AssistantService.getInstance() != null){
            AssistantService.getInstance().getShortcutManager().stopExecuting();
        }
        taskQueue.getFirstIds().add(0, taskId);
    }

    /**
     * A held wake lock is always released. The screen receiver is unregistered only once both the
     * run queue and the unlock-wait list are empty.
     */
    public final void releaseResources() {
        if (wakeLock != null && wakeLock.isHeld()) {
            wakeLock.release();
        }
        if (taskQueue.getFirstIds().size() == 0 && taskQueue.getSecondIds().size() == 0) {
            if (overlayManager != null)
                overlayManager.unregister();
        }
        // Unregistering stops result events until the next alarm registers again; like the screen
        // listener it stays while tasks still wait to run or for unlock.
        if (taskQueue.getFirstIds().size() == 0 && taskQueue.getSecondIds().size() == 0
                && EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
    }

    public void setListener(AlarmListener listener) {
        this.listener = listener;
    }

    /**
     * Entry point for a fired alarm, and the order matters. The permission flag is reset and the
     * EventBus subscription made before anything runs, and the history row is inserted before any
     * strategy can update it. An interactive, unlocked screen goes to checkTaskState with listener
     * value -1; a locked or non-interactive screen goes to runScreenStrategy.
     */
    public void executeAlarm(int id) {
        clearRecordPermissionRequest();
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
        recordHistory(id);
        if (DeviceUtils.isScreenInteractive(context)) {
            if (isScreenLocked()) {
                runScreenStrategy(id, true);
            }else {
                if (listener != null) {
                    listener.onLockStateChanged(-1);
                }
                checkTaskState(id);
            }
        }else {
            runScreenStrategy(id, false);
        }
    }

    /**
     * Runs after the wake-up. If the screen is still locked and a shortcut run or
     * record-permission request is pending, the task waits in the unlock-action list; otherwise
     * the unlock action runs now. The alarm dialog flag is not checked here, and an unlocked
     * screen goes through checkTaskState.
     */
    public final void doUnlockAndExecute(int taskId) {
        new StringBuilder().append("doUnlockAndExecute-isScreenLock=").append(isScreenLocked());
        if (isScreenLocked()) {
            boolean isCustomShortcutRunning = isTaskBlocked();
            SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
            boolean requestRecordPermission = sharedPreferences.getBoolean("request_record_permission", false);
            if (isCustomShortcutRunning || requestRecordPermission) {
                addUnlockTask(taskId);
            }else {
                executeUnlock(taskId);
            }
        }else {
            checkTaskState(taskId);
        }
    }

    /**
     * Static helpers that the anonymous callbacks call with AlarmRunner.this; each one forwards to
     * the instance member.
     */
    public static IdListStore getTaskQueue(AlarmRunner alarmRunner) { return alarmRunner.taskQueue; }
    public static void enqueueAwait(AlarmRunner alarmRunner) { alarmRunner.addAwaitToExecute(); }
    public static void enqueueUnlock(AlarmRunner alarmRunner) { alarmRunner.addUnlockToExecute(); }
    public static void startExecuteTask(AlarmRunner alarmRunner) { alarmRunner.startExecuteTask(); }
    public static void finishTask(AlarmRunner alarmRunner, int taskId, String executeResult, String
            errorMessage) { alarmRunner.saveExecuteResult(taskId, executeResult, errorMessage); }
}

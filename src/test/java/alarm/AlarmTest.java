package alarm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.TextView;

import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.RecyclerView;

import org.greenrobot.eventbus.EventBus;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZoneId;
import java.util.Collections;
import java.util.concurrent.TimeUnit;

import app.api.ApiClient;
import app.db.AppDatabaseHelper;
import app.db.dao.AlarmHistoryRepository;
import app.db.dao.AlarmTriggerDao;
import app.resources.ResourceIds;
import app.service.DistributeService;
import app.service.AccountManager;
import app.service.ShortcutManager3;
import app.util.AccountUtils;
import app.util.IdListStore;
import app.util.LocalConfigManager;
import backend.BackendServer;
import com.velsatro.QuickAdapter;
import com.velsatro.db.model.AlarmHistory;
import com.velsatro.db.model.AlarmTrigger;
import com.velsatro.db.model.CustomShortcut;
import com.velsatro.db.model.Distribute;
import com.velsatro.db.model.DistributeShortcut;
import event.Event;
import pcg.talkbackplus.AlarmReceiver;
import pcg.talkbackplus.BootReceiver;
import pcg.talkbackplus.framework.ComponentManager;
import pcg.talkbackplus.overlay.DialogOverlayAlarm;
import router.Router;
import scanner.ui.AlarmAddActivity;
import scanner.ui.AlarmHistoryActivity;
import scanner.ui.AlarmTriggerActivity;
import scanner.ui.LaunchManageActivity;

/** Timed shortcuts: adding one arms an exact alarm, the alarm runs it, a restart re-arms it. */
@RunWith(RobolectricTestRunner.class)
public class AlarmTest {
    private static final long DAY = 86_400_000L;
    private final Context app = RuntimeEnvironment.getApplication();

    /** The scheduler, runner and database are per-process singletons; each test has its own application. */
    @Before
    public void freshSingletons() {
        AppDatabaseHelper.userDatabase = null;
        AppDatabaseHelper.mainDatabase = null;
        AlarmScheduler.instance = null;
        if (AlarmRunner.instance != null && EventBus.getDefault().isRegistered(AlarmRunner.instance)) {
            EventBus.getDefault().unregister(AlarmRunner.instance); // the bus outlives the test's application
        }
        AlarmRunner.instance = null;
        IdListStore queue = IdListStore.getInstance();
        for (java.util.List<Integer> ids : java.util.Arrays.asList(queue.getFirstIds(), queue.getSecondIds(),
                queue.getThirdIds(), queue.getFourthIds())) ids.clear();
        // the prompt's click guard keeps its last time across tests, while each test's clock starts again
        ReflectionHelpers.setStaticField(AccountUtils.class, "lastClickTime", Long.MIN_VALUE / 2);
    }

    private ShadowAlarmManager alarms() {
        return shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
    }

    private static long at(LocalDate date, LocalTime time) {
        return LocalDateTime.of(date, time).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli();
    }

    private AlarmTrigger trigger(String again, long time, int customId, int tips) {
        AlarmTrigger t = new AlarmTrigger();
        t.name = "早安";
        t.name_custom = "打开页面";
        t.again = again;
        t.time = time;
        t.custom_id = customId;
        t.open = 1;
        t.lock = 1;
        t.running = 1;
        t.tips = tips;
        t.id = (int) new AlarmTriggerDao(app).insertTrigger(t);
        return t;
    }

    @Test
    public void addingAnAlarmSchedulesItsExactAlarm() {
        AlarmAddActivity add = Robolectric.buildActivity(AlarmAddActivity.class).setup().get();
        add.binding.nameInput.setText("早安");
        add.binding.repeatLayout.performClick();
        Intent picker = shadowOf(add).getNextStartedActivity();
        assertEquals(LaunchManageActivity.class.getName(), picker.getComponent().getClassName());
        Intent picked = new Intent().putExtra("key", "7,12").putExtra("launch_action_type", 7)
                .putExtra("launch_action_id", "12").putExtra("name", "打开页面");
        shadowOf(add).receiveResult(picker, Activity.RESULT_OK, picked);
        add.timeStamp = System.currentTimeMillis() + DAY;
        add.binding.captionText.performClick();

        AlarmTrigger saved = new AlarmTriggerDao(app).getAllTriggers().get(0);
        assertEquals(12, saved.custom_id);
        ShadowAlarmManager.ScheduledAlarm alarm = alarms().getNextScheduledAlarm();
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.getType());
        assertEquals(add.timeStamp, alarm.getTriggerAtMs());
        Intent fired = shadowOf(alarm.operation).getSavedIntent();
        assertEquals(AlarmReceiver.class.getName(), fired.getComponent().getClassName());
        assertEquals(saved.id, fired.getLongExtra("id_alarm", -1));
    }

    /** Fires a one-shot trigger (tips 1: the prompt with a countdown) bound to a schema shortcut. */
    private DialogOverlayAlarm fire() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        CustomShortcut shortcut = new CustomShortcut();
        shortcut.alias = "打开页面";
        shortcut.shortcut_type = 1;
        shortcut.shortcut_data = "demo://page/1";
        long shortcutId = new ShortcutManager3(app).insertCustomShortcut(shortcut);
        AlarmTrigger t = trigger("", System.currentTimeMillis() + 60_000L, (int) shortcutId, 1);
        new AlarmTriggerHandler(app).scheduleImmediate(t.id, t);
        alarms().getNextScheduledAlarm().operation.send();
        ShadowLooper.idleMainLooper();
        return (DialogOverlayAlarm) ComponentManager.getCurrentOverlay();
    }

    @Test
    public void firedAlarmPromptsThenRunsItsShortcutAndRecordsHistory() throws Exception {
        DialogOverlayAlarm prompt = fire();
        assertEquals("即将执行流程：打开页面", prompt.binding.messageText.getText().toString());
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        ShadowLooper.idleMainLooper(6, TimeUnit.SECONDS);

        Intent launched = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals("demo://page/1", launched.getDataString());
        AlarmHistory history = new AlarmHistoryRepository(app).findAll().get(0);
        assertEquals("早安", history.alarm_name);
        assertTrue(history.execute_time > 0);

        AlarmHistoryActivity screen = Robolectric.buildActivity(AlarmHistoryActivity.class).setup().get();
        RecyclerView list = screen.binding.historyList;
        QuickAdapter.VH row = (QuickAdapter.VH) list.getAdapter().createViewHolder(list, 0);
        list.getAdapter().bindViewHolder(row, 0);
        assertEquals("早安", ((TextView) row.itemView.findViewById(ResourceIds.btnAlarmTitle)).getText().toString());
    }

    @Test
    public void stoppingAtThePromptRecordsTheFailure() throws Exception {
        fire().binding.firstLayout.performClick();
        ShadowLooper.idleMainLooper(6, TimeUnit.SECONDS);

        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        AlarmHistory history = new AlarmHistoryRepository(app).findAll().get(0);
        assertEquals("执行失败", history.execute_state);
        assertEquals("根据提示弹窗选择终止执行任务", history.fail_reason);
    }

    /** A shortcut run without the assistant ends its task, so history records it and the next alarm may start. */
    @Test
    public void shortcutRunWithoutTheAssistantEndsItsTask() throws Exception {
        fire();
        ShadowLooper.idleMainLooper(6, TimeUnit.SECONDS);
        assertEquals("执行成功", new AlarmHistoryRepository(app).findAll().get(0).execute_state);
        assertTrue(IdListStore.getInstance().getFourthIds().isEmpty());
    }

    /** The screen goes off at the prompt: the task waits, and the user's unlock brings the prompt back and runs it. */
    @Test
    public void screenOffAtThePromptRunsTheTaskAfterUnlock() throws Exception {
        fire();
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        ShadowLooper.idleMainLooper(6, TimeUnit.SECONDS);
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());

        app.sendBroadcast(new Intent(Intent.ACTION_USER_PRESENT));
        ShadowLooper.idleMainLooper();
        assertTrue(ComponentManager.getCurrentOverlay() instanceof DialogOverlayAlarm);
        ShadowLooper.idleMainLooper(6, TimeUnit.SECONDS);
        Intent launched = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals("demo://page/1", launched.getDataString());
    }

    /** Rings trigger t's own exact alarm, as the system would. */
    private void ring(AlarmTrigger t) throws Exception {
        new AlarmTriggerHandler(app).scheduleImmediate(t.id, t);
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms().getScheduledAlarms()) {
            if (shadowOf(alarm.operation).getSavedIntent().getLongExtra("id_alarm", -1) == t.id) alarm.operation.send();
        }
        ShadowLooper.idleMainLooper();
    }

    /** A task queued (running 2) while the screen is taken starts on the shortcut's result, though another alarm was dropped meanwhile. */
    @Test
    public void queuedTaskStartsOnTheShortcutResultAfterAnotherAlarmIsDropped() throws Exception {
        CustomShortcut shortcut = new CustomShortcut();
        shortcut.alias = "打开页面";
        shortcut.shortcut_type = 1;
        shortcut.shortcut_data = "demo://page/1";
        int shortcutId = (int) new ShortcutManager3(app).insertCustomShortcut(shortcut);
        AlarmTrigger queued = trigger("", System.currentTimeMillis() + 60_000L, shortcutId, 0);
        queued.running = 2;
        new AlarmTriggerDao(app).updateTrigger(queued, queued.id);
        AlarmTrigger dropped = trigger("", System.currentTimeMillis() + 60_000L, shortcutId, 0);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
        prefs.edit().putBoolean("alarm_dialog_show", true).commit(); // something else owns the screen
        ring(queued);
        ring(dropped);
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());

        prefs.edit().putBoolean("alarm_dialog_show", false).commit();
        EventBus.getDefault().post(new Event<>("MESSAGE_ON_SHORTCUT_EXECUTE_RESULT")); // the running shortcut ends
        ShadowLooper.idleMainLooper();
        Intent launched = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals("demo://page/1", launched.getDataString());
    }

    /** An app skill (action type 4) whose shortcut has no link to open fails, and history says so. */
    @Test
    public void failedAppSkillRunIsRecordedAsFailed() throws Exception {
        DistributeShortcut shortcut = new DistributeShortcut();
        shortcut.distribute_id = 5;
        shortcut.shortcut_id = 51;
        shortcut.shortcut_type = 1;
        shortcut.shortcut_data = "{\"url\":\"\"}";
        shortcut.package_name = app.getPackageName();
        Distribute distribute = new Distribute();
        distribute.id = 5;
        distribute.name = "coupons";
        distribute.shortcut_list = Collections.singletonList(shortcut);
        new DistributeService(app).saveDistributes(Collections.singletonList(distribute));
        AlarmTrigger t = trigger("", System.currentTimeMillis() + 60_000L, 5, 0);
        t.action_type = 4;
        new AlarmTriggerDao(app).updateTrigger(t, t.id);
        new AlarmTriggerHandler(app).scheduleImmediate(t.id, t);
        alarms().getNextScheduledAlarm().operation.send();
        ShadowLooper.idleMainLooper();

        AlarmHistory history = new AlarmHistoryRepository(app).findAll().get(0);
        assertEquals("执行失败", history.execute_state);
    }

    /** The list from its route; a signed-in user's tap on add asks the payment check, which answers unpaid. */
    @Test
    public void alarmListOpensFromItsRouteAndShowsTheTriggers() throws Exception {
        BackendServer server = new BackendServer(0, 60_000L, null, null);
        server.start();
        server.pointSettings(app);
        LocalConfigManager.setPolicyAgreed(true);
        ApiClient.getInstance().fetchScannerCheckNo("13800000061").join();
        LocalConfigManager.putString("uid", ApiClient.getInstance().loginPhone("13800000061", server.lastCheckNo("13800000061"), "d").join().getUuid());
        trigger("2345671", System.currentTimeMillis(), 1, 1);
        Router.getInstance().build("/activity/alarm").navigation(app);
        Intent open = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        AlarmTriggerActivity screen = Robolectric.buildActivity(AlarmTriggerActivity.class, open).setup().get();
        QuickAdapter.VH row = screen.adapter.createViewHolder(screen.recyclerView, 0);
        screen.adapter.bindViewHolder(row, 0);
        assertEquals("早安", ((TextView) row.itemView.findViewById(ResourceIds.tv_name)).getText().toString());
        assertEquals("重复：每天", ((TextView) row.itemView.findViewById(ResourceIds.tv_repeat)).getText().toString());

        screen.findViewById(ResourceIds.btn_add).performClick();
        for (int i = 0; i < 100 && ShadowToast.getTextOfLatestToast() == null; i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
        }
        assertEquals("未开通此功能 (stand-in: unpaid)", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()); // no editor
        AccountManager.clearSession();
        server.stop();
    }

    @Test
    public void bootReschedulesOpenAlarmsOnceThePolicyIsAgreed() {
        long eightAm = at(LocalDate.now().minusDays(2), LocalTime.of(8, 0));
        AlarmTrigger t = trigger("2345671", eightAm, 1, 1);
        Intent boot = new Intent(Intent.ACTION_BOOT_COMPLETED);

        new BootReceiver().onReceive(app, boot);
        assertNull(alarms().getNextScheduledAlarm());

        LocalConfigManager.setPolicyAgreed(true);
        new BootReceiver().onReceive(app, boot);
        ShadowAlarmManager.ScheduledAlarm alarm = alarms().getNextScheduledAlarm();
        long next = alarm.getTriggerAtMs();
        assertTrue(next > System.currentTimeMillis() && next <= System.currentTimeMillis() + DAY);
        assertEquals(LocalTime.of(8, 0), LocalDateTime.ofInstant(java.time.Instant.ofEpochMilli(next), ZoneId.systemDefault()).toLocalTime());
        assertEquals(t.id, shadowOf(alarm.operation).getSavedIntent().getLongExtra("id_alarm", -1));
    }

    /** Calendar weekdays: 1 Sunday .. 7 Saturday; 2030-01-05 is a Saturday. */
    @Test
    public void weeklyNextOccurrence() {
        WeeklyScheduler weekly = new WeeklyScheduler(app);
        long saturday = at(LocalDate.of(2030, 1, 5), LocalTime.of(9, 30));
        assertEquals(saturday, weekly.nextOccurrence(saturday, "", false));
        assertEquals(saturday, weekly.nextOccurrence(saturday, "7", false));
        // next listed day wraps into the following week: Saturday -> Tuesday
        assertEquals(saturday + 3 * DAY, weekly.nextOccurrence(saturday, "3", false));
        assertEquals(saturday + DAY, weekly.nextOccurrence(saturday, "13", false));

        LocalDate today = LocalDate.now();
        long late = at(today.minusDays(3), LocalTime.of(23, 59, 59));
        String everyDay = "2345671";
        // a missed run moves to the next listed day, or with forced catch-up onto today
        assertEquals(at(today.plusDays(1), LocalTime.of(23, 59, 59)), weekly.nextOccurrence(late, everyDay, false));
        assertEquals(at(today, LocalTime.of(23, 59, 59)), weekly.nextOccurrence(late, everyDay, true));
        // only today listed: one week on
        String todayOnly = "" + (today.getDayOfWeek().getValue() % 7 + 1);
        assertEquals(at(today.plusDays(7), LocalTime.of(23, 59, 59)), weekly.nextOccurrence(late, todayOnly, false));
        assertTrue(!weekly.hasRemaining(late, ""));
    }
}

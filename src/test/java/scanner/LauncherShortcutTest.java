package scanner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.provider.Settings;
import android.content.Context;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.velsatro.activity.WebViewActivity;
import com.velsatro.db.model.Robot;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.util.List;
import java.util.concurrent.TimeUnit;

import app.core.ApplicationImp;
import app.resources.ResourceIds;
import app.db.dao.RobotDao;
import app.service.AccountManager;
import app.util.LocalConfigManager;
import backend.BackendServer;
import pcg.talkbackplus.AssistantService;
import pcg.talkbackplus.TalkbackplusApplication;
import pcg.talkbackplus.CoreService;
import pcg.talkbackplus.shortcut.ShortcutExecuteOverlay;
import app.service.ShortcutManager3;
import com.velsatro.db.model.CustomShortcut;
import pcg.talkbackplus.framework.ComponentManager;
import pcg.talkbackplus.setting.TabHostActivity;
import scanner.im.AiChatActivity;
import scanner.ui.QuickPanelOverlay;
import scanner.ui.ScannerMainActivity;

/** The launcher's pinned shortcuts (ACTION_SHORTCUT) and its hsdp://navigate deep links, after the intro. */
@RunWith(RobolectricTestRunner.class)
public class LauncherShortcutTest {
    private BackendServer server;
    private AssistantService service;
    private org.robolectric.android.controller.ServiceController<CoreService> core;

    @Before
    public void setUp() throws Exception {
        ShadowEnvironment.addExternalDir("sdcard");
        Application app = RuntimeEnvironment.getApplication();
        server = new BackendServer(0, 60_000L, null, null);
        server.start();
        server.pointSettings(app);
        LocalConfigManager.setPolicyAgreed(true);
        LocalConfigManager.putBoolean2("introduce_finish", true);
        LocalConfigManager.putBoolean2("need_fingerprint_setting", false);
        // no overlay left from another test (a shortcut overlay there counts as one running)
        ComponentManager.overlayStack.clear();
        ComponentManager.currentReference = null;
    }

    @After
    public void tearDown() {
        if (service != null) service.onUnbind(new Intent());
        if (core != null) core.destroy();
        AssistantService.parts = null;
        ((TalkbackplusApplication) RuntimeEnvironment.getApplication()).accComponent = null;
        ComponentManager.finishAllOverlays();
        ShadowLooper.idleMainLooper();
        server.stop();
    }

    /** The accessibility service connected and switched on, with its parts as the ":acc" process gives them. */
    private void runService() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        TalkbackplusApplication tapp = (TalkbackplusApplication) app;
        tapp.accComponent = new ApplicationImp(tapp);
        AssistantService.parts = tapp.accComponent;
        service = Robolectric.setupService(AssistantService.class);
        java.lang.reflect.Method connected = AssistantService.class.getDeclaredMethod("onServiceConnected");
        connected.setAccessible(true);
        connected.invoke(service);
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES,
                new ComponentName(app, AssistantService.class).flattenToString());
    }

    private static Intent launch(Intent intent) {
        intent.setComponent(new ComponentName(RuntimeEnvironment.getApplication(), LauncherActivity.class));
        Robolectric.buildActivity(LauncherActivity.class, intent).setup();
        ShadowLooper.idleMainLooper();
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    /** A link opened from a browser or another app: the system hands it to the activity whose filter takes it. */
    private static Intent link(String uri) {
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse(uri)).addCategory(Intent.CATEGORY_BROWSABLE);
        ResolveInfo taker = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(view, 0);
        assertEquals(LauncherActivity.class.getName(), taker.activityInfo.name);
        return launch(view);
    }

    private static Intent shortcut(String id) {
        return new Intent("com.velsatro.scanner.ACTION_SHORTCUT").putExtra("shortcut_id", id);
    }

    @Test
    public void quickPanelShortcutOpensThePanelOnTheService() throws Exception {
        runService();
        launch(shortcut("quick_panel"));
        assertTrue(ComponentManager.getCurrentOverlay() instanceof QuickPanelOverlay);
    }

    @Test
    public void quickPanelShortcutWithoutServiceOpensTabs() {
        assertEquals(pcg.talkbackplus.setting.TabHostActivity.class.getName(),
                launch(shortcut("quick_panel")).getComponent().getClassName());
    }

    @Test
    public void customShortcutRunsInTheExecuteOverlay() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        CustomShortcut stored = new CustomShortcut();
        stored.alias = "签到";
        long id = new ShortcutManager3(app).insertCustomShortcut(stored);
        runService();
        // the main process's binding to the accessibility process (CoreService)
        core = Robolectric.buildService(CoreService.class).create();
        ((TalkbackplusApplication) app).mainComponent.onServiceConnected(new ComponentName(app, CoreService.class),
                core.get().onBind(new Intent()));
        launch(new Intent("com.velsatro.scanner.ACTION_CUSTOM_SHORTCUT").putExtra("shortcut_id", id).putExtra("uid", AccountManager.getUid())); // as CustomShortcutFragment pins it
        ShadowLooper.idleMainLooper();
        assertTrue(ComponentManager.getCurrentOverlay() instanceof ShortcutExecuteOverlay);
        assertEquals(id, ComponentManager.getCurrentOverlay().getIntent().getLongExtra("shortcut_id", 0));
    }

    /** The AI tab: a long press on the featured assistant, then "添加桌面快捷方式" in its menu. */
    private static void pinFeaturedAssistant() {
        ActivityController<TabHostActivity> screen = Robolectric.buildActivity(TabHostActivity.class).setup();
        TabHostActivity tabs = screen.get();
        tabs.aiTab.performClick();
        ShadowLooper.idleMainLooper();
        RecyclerView mine = tabs.findViewById(ResourceIds.btnRobotList);
        View row = mine.getChildAt(0);
        float x = row.getLeft() + row.getWidth() / 2f, y = row.getTop() + row.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        mine.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        ShadowLooper.idleMainLooper(ViewConfiguration.getLongPressTimeout() + 100, TimeUnit.MILLISECONDS);
        for (View window : ((ShadowWindowManagerImpl) Shadow.extract(tabs.getSystemService(Context.WINDOW_SERVICE))).getViews()) {
            View item = find(window, "添加桌面快捷方式");
            while (item != null && !item.hasOnClickListeners()) item = (View) item.getParent();
            if (item != null) item.performClick();
        }
        ShadowLooper.idleMainLooper();
        screen.pause().stop().destroy(); // no tab screen left to take later tests' taps
    }

    private static View find(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) return view;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), text);
            if (found != null) return found;
        }
        return null;
    }

    /** Two assistants pinned from the AI tab (each featured in turn) stay two home-screen shortcuts, each opening its chat. */
    @Test
    public void chatRobotShortcutOpensTheChat() {
        Application app = RuntimeEnvironment.getApplication();
        for (long id = 31; id <= 32; id++) {
            Robot robot = new Robot();
            robot.id = id;
            robot.name = "助手" + id;
            robot.type = 1;
            robot.status = 2; // online
            robot.category = 1; // the featured slot: the highest priority wins
            robot.priority = 1000 + (int) id;
            new RobotDao(app).replaceRobot(robot);
            pinFeaturedAssistant();
        }
        List<ShortcutInfo> pinned = app.getSystemService(ShortcutManager.class).getPinnedShortcuts();
        assertEquals(2, pinned.size());
        for (ShortcutInfo info : pinned) {
            Intent chat = launch(new Intent(info.getIntent()));
            assertEquals(AiChatActivity.class.getName(), chat.getComponent().getClassName());
            assertEquals(info.getIntent().getLongExtra("robot_id", 0), chat.getLongExtra("id", 0));
        }

        Intent gone = launch(shortcut("chat_robot").putExtra("robot_id", 99L).putExtra("robot_type", 1));
        assertEquals("该助理已失效", gone.getStringExtra("toast_message"));
    }

    @Test
    public void deepLinksOpenAgreementsAndScanner() {
        Intent page = link("hsdp://navigate?page=privacy_policy");
        assertEquals(WebViewActivity.class.getName(), page.getComponent().getClassName());

        Intent scan = link("hsdp://navigate?qrcode=ABC%20123");
        assertEquals(ScannerMainActivity.class.getName(), scan.getComponent().getClassName());
        assertEquals("ABC 123", scan.getStringExtra("qrcode"));

        Intent open = link("hsdp://navigate?uri=https%3A%2F%2Fexample.org%2Fa");
        assertEquals(Uri.parse("https://example.org/a"), open.getData());
    }
}

package scanner.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.os.Bundle;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.Surface;
import android.view.View;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import accessibility.IScanCallback;
import accessibility.IScanService;
import app.accessibility3.LaunchManager;
import app.db.AppDatabaseHelper;
import app.menu.MenuItem;
import app.resources.ResourceIds;
import app.service.ShortcutManager3;
import app.util.LocalConfigManager;
import chat.WeChatShortcutHelperTest;
import com.velsatro.db.model.CustomShortcut;
import com.velsatro.db.model.DisplayCode;
import com.velsatro.model.ActionKey;

import java.time.Duration;
import java.util.List;

import backend.BackendServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;

import app.shortcut.ShortcutRunnerTest;

import pcg.talkbackplus.AssistantService;
import pcg.talkbackplus.framework.ComponentManager;
import pcg.talkbackplus.setting.TabHostActivity;
import scanner.ScanResult;
import scanner.ScannerService;

/** The quick panel, opened as launch action 1: its saved custom shortcuts listed once it has slid in, the background scan service it binds, its settings button. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShortcutRunnerTest.ShadowConnectedService.class)
public class QuickPanelTest {

    private BackendServer server;

    @Before
    public void setUp() throws Exception {
        AppDatabaseHelper.userDatabase = null; // this test's application has its own database
        AppDatabaseHelper.mainDatabase = null;
        server = new BackendServer(0, 60_000L, null, null);
        server.start();
        server.pointSettings(RuntimeEnvironment.getApplication());
    }

    @After
    public void tearDown() {
        LocalConfigManager.putBoolean2("preference_panel_open_scanner", false);
        new WeChatShortcutHelperTest().disconnect();
        server.stop();
    }

    @Test
    public void panelOpensWithItsSectionsAndBindsTheScanService() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        AccessibilityNodeInfo root = WeChatShortcutHelperTest.node("android.widget.FrameLayout", null, new Rect(0, 0, 400, 800));
        AssistantService service = WeChatShortcutHelperTest.serviceShowing(root);
        LocalConfigManager.putBoolean2("preference_panel_open_scanner", true);
        for (String alias : new String[] {"签到", "打卡"}) {
            CustomShortcut saved = new CustomShortcut();
            saved.alias = alias;
            saved.status = CustomShortcut.STATUS_ENABLED; // as RecordOverlay saves it
            new ShortcutManager3(app).insertCustomShortcut(saved);
        }
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        // the scan service's binder, as the system hands it to the panel
        ScannerService scanner = Robolectric.buildService(ScannerService.class).create().get();
        Intent bind = new Intent(app, ScannerService.class);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind,
                new ComponentName(app, ScannerService.class), scanner.onBind(bind));

        QuickPanelOverlay panel = openPanel(service);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500)); // the enter animation ends: the lists load
        RecyclerView shortcuts = panel.getDecor().findViewById(ResourceIds.customShortcutList);
        assertEquals(View.VISIBLE, panel.getDecor().findViewById(ResourceIds.customShortcutPanel).getVisibility());
        assertEquals(2, shortcuts.getAdapter().getItemCount());
        assertEquals("签到", ((TextView) shortcuts.getChildAt(0).findViewById(ResourceIds.title)).getText().toString());
        assertEquals("打卡", ((TextView) shortcuts.getChildAt(1).findViewById(ResourceIds.title)).getText().toString());
        // the panel's scanner is connected: its callback registered, the service in the foreground
        assertNotNull(scanner.listener);
        assertEquals("正在提供扫码服务", shadowOf(app.getSystemService(NotificationManager.class))
                .getAllNotifications().get(0).extras.getString("android.text"));

        panel.getDecor().findViewById(ResourceIds.iv_setting).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        Intent settings = shadowOf(app).getNextStartedActivity();
        assertEquals(TabHostActivity.class.getName(), settings.getComponent().getClassName());
        assertEquals(ResourceIds.setting_fragment, settings.getIntExtra("destination", 0));
        assertTrue(panel.isDestroyed() || ComponentManager.getCurrentOverlay() != panel);
    }

    @Test
    public void shortcutsLoadedAgainShowInThePanelList() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        AssistantService service = WeChatShortcutHelperTest.serviceShowing(
                WeChatShortcutHelperTest.node("android.widget.FrameLayout", null, new Rect(0, 0, 400, 800)));
        CustomShortcut first = new CustomShortcut();
        first.alias = "签到";
        first.status = CustomShortcut.STATUS_ENABLED;
        new ShortcutManager3(app).insertCustomShortcut(first);
        QuickPanelOverlay panel = openPanel(service);
        try {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500)); // the enter animation ends: the lists load
            RecyclerView shortcuts = panel.getDecor().findViewById(ResourceIds.customShortcutList);
            assertEquals(1, shortcuts.getAdapter().getItemCount());

            // a second shortcut is saved and the panel loads its list again
            CustomShortcut second = new CustomShortcut();
            second.alias = "打卡";
            second.status = CustomShortcut.STATUS_ENABLED;
            new ShortcutManager3(app).insertCustomShortcut(second);
            panel.getQuickPanelCustomShortcut().loadShortcuts();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            assertEquals(2, shortcuts.getAdapter().getItemCount());
            assertEquals("打卡", ((TextView) shortcuts.getChildAt(1).findViewById(ResourceIds.title)).getText().toString());
        } finally { // the next case waits for a panel of its own
            panel.finish("slide");
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        }
    }

    @Test
    public void scanServiceGoesOnScanningWhenResumedAfterPauseAndStopsOnRelease() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        WeChatShortcutHelperTest.serviceShowing(WeChatShortcutHelperTest.node("android.widget.FrameLayout", null, new Rect(0, 0, 400, 800))); // as tearDown disconnects it
        ServiceController<ScannerService> started = Robolectric.buildService(ScannerService.class).create();
        ScannerService scanner = started.get();
        IScanService client = IScanService.ScanServiceStub.asInterface(scanner.onBind(new Intent(app, ScannerService.class)));
        try {
            client.setSurface(new Surface(new SurfaceTexture(0)), 640, 480);
            client.pause();
            client.resume();
            assertTrue(scanner.scannerEngine.scanning);
            assertFalse(scanner.scannerEngine.paused);
            client.release();
            assertFalse(scanner.scannerEngine.scanning);
        } finally {
            started.destroy();
        }
    }

    @Test
    public void scanServiceTimesOutTwentySecondsAfterTheLatestSurface() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        WeChatShortcutHelperTest.serviceShowing(WeChatShortcutHelperTest.node("android.widget.FrameLayout", null, new Rect(0, 0, 400, 800))); // as tearDown disconnects it
        ServiceController<ScannerService> started = Robolectric.buildService(ScannerService.class).create();
        ScannerService scanner = started.get();
        IScanService client = IScanService.ScanServiceStub.asInterface(scanner.onBind(new Intent(app, ScannerService.class)));
        int[] finished = new int[1];
        client.registerCallback(new IScanCallback.ScanCallbackStub() {
            @Override public void onProgress(int width, int height) { }
            @Override public void onDeviceFound(String content, String metadata) { }
            @Override public void onScanResults(List<ScanResult> results) { }
            @Override public void onScanFinished() { finished[0]++; }
            @Override public void onScanStatus(int status) { }
        });
        try {
            client.setSurface(new Surface(new SurfaceTexture(0)), 640, 480);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15));
            client.setSurface(new Surface(new SurfaceTexture(0)), 640, 480); // a new scan session
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
            assertTrue(scanner.scannerEngine.scanning);
            assertEquals(0, finished[0]);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
            assertFalse(scanner.scannerEngine.scanning);
            assertEquals(1, finished[0]);
        } finally {
            started.destroy();
        }
    }

    @Test
    public void shortcutMenuFollowsTheScreenAfterRotation() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        AssistantService service = WeChatShortcutHelperTest.serviceShowing(
                WeChatShortcutHelperTest.node("android.widget.FrameLayout", null, new Rect(0, 0, 400, 800)));
        CustomShortcut saved = new CustomShortcut();
        saved.alias = "签到";
        saved.status = CustomShortcut.STATUS_ENABLED;
        long id = new ShortcutManager3(app).insertCustomShortcut(saved);
        QuickPanelOverlay panel = openPanel(service);
        try {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500)); // the enter animation ends
            ShortcutBar bar = panel.getDecor().findViewById(ResourceIds.v_rv_shortcuts);
            MenuItem code = new MenuItem(new DisplayCode().setServiceType(7).setServiceId("" + id));
            WindowManager windows = service.getSystemService(WindowManager.class);
            DisplayMetrics portrait = new DisplayMetrics();
            windows.getDefaultDisplay().getRealMetrics(portrait);
            bar.menuPopup.show(bar, null, code, 0, 1); // as a long press on the code does
            shadowOf(Looper.getMainLooper()).idle();
            assertTrue(bar.menuPopup.isShowing());
            assertEquals(portrait.widthPixels, bar.menuPopup.layoutParams.width);
            bar.menuPopup.dismiss();
            shadowOf(Looper.getMainLooper()).idle();

            RuntimeEnvironment.setQualifiers("+land");
            DisplayMetrics landscape = new DisplayMetrics();
            windows.getDefaultDisplay().getRealMetrics(landscape);
            assertEquals(portrait.heightPixels, landscape.widthPixels);
            bar.menuPopup.show(bar, null, code, 0, 1);
            shadowOf(Looper.getMainLooper()).idle();
            assertTrue(bar.menuPopup.isShowing());
            assertEquals(landscape.widthPixels, bar.menuPopup.layoutParams.width);
            assertEquals(landscape.heightPixels, bar.menuPopup.layoutParams.height);
            bar.menuPopup.dismiss();
        } finally { // the next case waits for a panel of its own
            panel.finish("slide");
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        }
    }

    /** Starts the quick panel's shortcut on the service, as its key does, and waits for the panel. */
    private static QuickPanelOverlay openPanel(AssistantService service) throws InterruptedException {
        new LaunchManager(service).handleShortcut(service, null, new ActionKey().setActionId(1).setActionType(0), new Bundle(), null);
        long end = System.currentTimeMillis() + 5000;
        while (!(ComponentManager.getCurrentOverlay() instanceof QuickPanelOverlay) && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
        }
        return (QuickPanelOverlay) ComponentManager.getCurrentOverlay();
    }
}

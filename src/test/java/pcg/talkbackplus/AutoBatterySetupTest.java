package pcg.talkbackplus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accessibilityservice.AccessibilityService;
import android.app.Application;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Looper;
import android.view.accessibility.AccessibilityNodeInfo;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.velsatro.model.DeviceInfo;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.time.Duration;
import java.util.Collections;

import app.api.ApiClient;
import app.core.ApplicationImp;
import app.service.ConfigStore;
import app.shortcut.ShortcutRunnerTest;
import app.util.DeviceUtils;
import app.util.LocalConfigManager;
import app.util.RomInfo;
import backend.BackendServer;
import pcg.talkbackplus.shortcut.automation.AutoBatteryManager;
import pcg.talkbackplus.setting.PermissionActivity;

/** The battery broadcast of the permission screen runs the automation the backend gives this device. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class, shadows = ShortcutRunnerTest.ShadowConnectedService.class)
public class AutoBatterySetupTest {
    private BackendServer server;

    @After
    public void tearDown() {
        AssistantService.parts = null;
        if (server != null) server.stop();
    }

    @Test
    public void theBatteryBroadcastRunsTheDevicesAutomation() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        DeviceInfo device = new DeviceInfo(null, RomInfo.getUiName(), RomInfo.getUiVersion(), DeviceUtils.getDeviceModel(), null);
        String step = "{\"targetChainId\":1,\"chainList\":[{\"id\":1,\"name\":\"SelectorChain\",\"selectors\":[{\"type\":"
                + "\"AbsoluteNodeSelector\",\"id\":11,\"mode\":\"MODE_SELF_SATISFY\",\"props\":{\"textMatters\":true,"
                + "\"matchText\":\"Battery\",\"shouldTextFullMatch\":true}}]}],\"packageName\":\"" + app.getPackageName()
                + "\",\"shortcutType\":3,\"action\":1}";
        JsonObject setting = new JsonObject();
        setting.addProperty("brand", device.getBrand());
        setting.addProperty("os", device.getOsName() + " " + device.getOsVersion());
        setting.addProperty("type", "1");
        setting.add("config", JsonParser.parseString("{\"pageRecordList\":[" + step + "]}"));
        JsonObject data = new JsonObject();
        data.add("device_settings", JsonParser.parseString("[" + setting + "]"));
        server = new BackendServer(0, 60_000L, data, null);
        server.start();
        LocalConfigManager.init(app);
        ApiClient.initialize(app, new ConfigStore(app).getServerUrl(), null);
        server.pointSettings(app);

        AssistantService.parts = new ApplicationImp(null);
        AssistantService service = Robolectric.setupService(AssistantService.class);
        service.onServiceConnected();
        AccessibilityNodeInfo root = AccessibilityNodeInfo.obtain();
        root.setBoundsInScreen(new Rect(0, 0, 400, 800));
        AccessibilityNodeInfo battery = AccessibilityNodeInfo.obtain();
        battery.setText("Battery");
        battery.setBoundsInScreen(new Rect(0, 0, 200, 100));
        for (AccessibilityNodeInfo n : new AccessibilityNodeInfo[]{root, battery}) {
            n.setVisibleToUser(true);
            n.setEnabled(true);
            n.setClickable(true);
            n.setPackageName(app.getPackageName());
        }
        shadowOf(root).addChild(battery);
        shadowOf(service).setRootInActiveWindow(root);
        shadowOf(service).setTakeScreenshotErrorCode(AccessibilityService.ERROR_TAKE_SCREENSHOT_INTERNAL_ERROR);

        app.sendBroadcast(new Intent(AutoBatteryManager.ACTION_AUTO_PERMISSION_BATTERY).setPackage(app.getPackageName())
                .putExtra("page", "permission"), "com.velsatro.scanner.broadcast.permission.BATTERY");
        Intent back = null;
        for (long end = System.currentTimeMillis() + 30000; System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(20);
            back = shadowOf(service).getNextStartedActivity();
            if (back != null && back.getComponent().getClassName().equals(PermissionActivity.class.getName())) break;
        }
        assertEquals(Collections.singletonList(AccessibilityNodeInfo.ACTION_CLICK), shadowOf(battery).getPerformedActions());
        assertEquals(PermissionActivity.class.getName(), back.getComponent().getClassName());
        assertTrue(back.getBooleanExtra("from_auto_battery", false));
        // the run is over: its 60 s watchdog must not mark it failed afterwards
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        assertTrue(shadowOf(app).getBroadcastIntents().stream().noneMatch(b -> "跳转失败".equals(b.getStringExtra("tip_text"))));
    }
}

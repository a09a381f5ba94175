package pcg.talkbackplus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.List;

import pcg.talkbackplus.shortcut.automation.AutoBatteryManager;

/** The guide-config service hands a finished accessibility guide over to the battery setup. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class GuideConfigServiceTest {
    private static final String PREFIX = "com.velsatro.scannerAccessibilityAndConfigService.";

    @After
    public void tearDown() {
        AssistantService.sInstance = null;
    }

    private static void send(Application app, String action) {
        app.sendBroadcast(new Intent(PREFIX + action).setPackage(app.getPackageName()));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void theFinishedGuideStartsTheBatterySetupAndItsEndStopsTheService() {
        Application app = RuntimeEnvironment.getApplication();
        Robolectric.setupService(AssistantService.class).onServiceConnected();
        AccessibilityAndConfigService guide = Robolectric.setupService(AccessibilityAndConfigService.class);

        send(app, "ACTION_FINISH_ACCESSIBILITY_GUIDE");
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        assertEquals(AutoBatteryManager.ACTION_AUTO_PERMISSION_BATTERY, sent.get(sent.size() - 1).getAction());
        assertFalse(shadowOf(guide).isStoppedBySelf());

        send(app, "ACTION_FINISH_AUTO_BATTERY");
        assertTrue(shadowOf(guide).isStoppedBySelf());
    }

    @Test
    public void withoutTheAssistantTheFinishedGuideStopsTheService() {
        Application app = RuntimeEnvironment.getApplication();
        AccessibilityAndConfigService guide = Robolectric.setupService(AccessibilityAndConfigService.class);

        send(app, "ACTION_FINISH_ACCESSIBILITY_GUIDE");
        assertTrue(shadowOf(guide).isStoppedBySelf());
        assertTrue(shadowOf(app).getBroadcastIntents().stream()
                .noneMatch(i -> AutoBatteryManager.ACTION_AUTO_PERMISSION_BATTERY.equals(i.getAction())));
    }
}

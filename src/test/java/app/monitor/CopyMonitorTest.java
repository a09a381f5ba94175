package app.monitor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.os.Looper;
import android.provider.Settings;
import android.view.accessibility.AccessibilityEvent;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

import app.core.ApplicationImp;
import app.util.LocalConfigManager;
import pcg.talkbackplus.AssistantService;
import pcg.talkbackplus.setting.TabHostActivity;
import pcg.talkbackplus.framework.ComponentManager;

/** A copy in WeChat (its "copied" notification) of a flow share text raises the flow float ball. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class CopyMonitorTest {
    private AssistantService service;
    private ApplicationImp component;

    @After
    public void tearDown() {
        component.clipboardMonitor.dismissOverlay();
        AssistantService.parts = null;
        service.onDestroy();
        ComponentManager.finishAllOverlays();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void copiedFlowTextShowsFlowBall() {
        Application app = RuntimeEnvironment.getApplication();
        LocalConfigManager.init(app);
        LocalConfigManager.setPolicyAgreed(true);
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES,
                new ComponentName(app, AssistantService.class).flattenToString());
        component = new ApplicationImp(null);
        AssistantService.parts = component;
        service = Robolectric.setupService(AssistantService.class);
        ReflectionHelpers.callInstanceMethod(service, "onServiceConnected");

        ClipData clip = ClipData.newPlainText("flow", "流程快照 #1234#");
        ((ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE)).setPrimaryClip(clip);
        // The device's clipboard stamps a clip with the wall clock; Robolectric's with its own uptime.
        ReflectionHelpers.callInstanceMethod(((ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE))
                .getPrimaryClip().getDescription(), "setTimestamp",
                ReflectionHelpers.ClassParameter.from(long.class, System.currentTimeMillis()));
        AccessibilityEvent copied = AccessibilityEvent.obtain(AccessibilityEvent.TYPE_NOTIFICATION_STATE_CHANGED);
        copied.setPackageName("com.tencent.mm");
        copied.getText().add("已复制");
        service.onAccessibilityEvent(copied);
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(component.clipboardMonitor.monitorState.isAnyShowing());
    }

    /** Tapping that ball opens the flow share tab; the text holds no share code, so no add dialog follows. */
    @Test
    public void tappingTheFlowBallOpensTheShareTab() {
        copiedFlowTextShowsFlowBall();
        component.clipboardMonitor.monitorState.balls.get(0).click();
        shadowOf(Looper.getMainLooper()).idle();

        assertFalse(component.clipboardMonitor.monitorState.isAnyShowing());
        assertEquals(TabHostActivity.class.getName(),
                shadowOf(service).getNextStartedActivity().getComponent().getClassName());
    }
}

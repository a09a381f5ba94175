package chat;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.accessibilityservice.AccessibilityService;
import android.app.Application;
import android.content.ComponentName;
import android.graphics.Rect;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Pair;
import android.view.accessibility.AccessibilityNodeInfo;

import app.shortcut.ShortcutRunnerTest;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.util.Collections;
import java.util.concurrent.TimeUnit;

import app.core.ApplicationImp;
import pcg.talkbackplus.AssistantService;
import pcg.talkbackplus.TalkbackplusApplication;

/** Send to WeChat: a picked suggestion is typed into the chat window through accessibility. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShortcutRunnerTest.ShadowConnectedService.class)
public class WeChatShortcutHelperTest {

    public static AccessibilityNodeInfo node(String className, String text, Rect bounds) {
        AccessibilityNodeInfo node = AccessibilityNodeInfo.obtain();
        node.setClassName(className);
        node.setText(text);
        node.setBoundsInScreen(bounds);
        node.setVisibleToUser(true);
        node.setEnabled(true);
        node.setPackageName("com.tencent.mm");
        return node;
    }

    private static ApplicationImp component;

    /** The service connected (with the acc component's parts) and switched on in the settings, showing the given window. */
    public static AssistantService serviceShowing(AccessibilityNodeInfo root) {
        Application app = RuntimeEnvironment.getApplication();
        component = new ApplicationImp((TalkbackplusApplication) app).init();
        AssistantService service = Robolectric.setupService(AssistantService.class);
        ReflectionHelpers.callInstanceMethod(service, "onServiceConnected");
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES,
                new ComponentName(app, AssistantService.class).flattenToString());
        shadowOf(service).setTakeScreenshotErrorCode(AccessibilityService.ERROR_TAKE_SCREENSHOT_INTERNAL_ERROR);
        shadowOf(service).setRootInActiveWindow(root);
        return service;
    }

    @After
    public void disconnect() {
        component.release();
        AssistantService.getInstance().onDestroy();
    }

    /**
     * As on a device, only the input field takes text (the window's root refuses it): the fallback
     * taps "切换到键盘", which shows the field, and types the reply into it.
     */
    @Test
    public void pickedReplyIsTypedIntoTheChatWindow() throws InterruptedException {
        AccessibilityNodeInfo root = node("android.widget.FrameLayout", null, new Rect(0, 0, 320, 470));
        AccessibilityNodeInfo keyboard = node("android.widget.ImageButton", null, new Rect(0, 420, 60, 470));
        keyboard.setContentDescription("切换到键盘");
        keyboard.setClickable(true);
        AccessibilityNodeInfo field = node("android.widget.EditText", "", new Rect(60, 420, 320, 470));
        field.setEditable(true);
        shadowOf(root).addChild(keyboard);
        shadowOf(root).setOnPerformActionListener((action, args) -> action != AccessibilityNodeInfo.ACTION_SET_TEXT);
        // in keyboard mode the field shows
        shadowOf(keyboard).setOnPerformActionListener((action, args) -> {
            shadowOf(root).addChild(field);
            return true;
        });
        serviceShowing(root);

        // as the chat tools overlay does with the reply the user picked
        new WeChatShortcutHelper(RuntimeEnvironment.getApplication()).sendTextToWeChat("see you at 8");
        long end = System.currentTimeMillis() + 10_000;
        while (shadowOf(field).getPerformedActionsWithArgs().isEmpty() && System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            Thread.sleep(20);
        }
        assertEquals(Collections.singletonList(AccessibilityNodeInfo.ACTION_CLICK), shadowOf(keyboard).getPerformedActions());
        Pair<Integer, Bundle> typed = shadowOf(field).getPerformedActionsWithArgs().get(0);
        assertEquals(AccessibilityNodeInfo.ACTION_SET_TEXT, (int) typed.first);
        assertEquals("see you at 8", typed.second.getCharSequence(AccessibilityNodeInfo.ACTION_ARGUMENT_SET_TEXT_CHARSEQUENCE).toString());
    }
}

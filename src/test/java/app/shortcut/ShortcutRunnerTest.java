package app.shortcut;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accessibilityservice.AccessibilityService;
import android.accessibilityservice.AccessibilityServiceInfo;
import android.app.Application;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Looper;
import android.util.Pair;
import android.view.accessibility.AccessibilityNodeInfo;

import com.google.gson.GsonBuilder;
import com.velsatro.rpa.model.Shortcut;
import com.velsatro.rpa.model.ShortcutPageRecord;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAccessibilityService;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import app.automation.PlaybackController;
import pcg.talkbackplus.AssistantService;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class, shadows = ShortcutRunnerTest.ShadowConnectedService.class)
public class ShortcutRunnerTest {

    /** The device's service connection, which holds the service info the engine switches per step. */
    @Implements(AccessibilityService.class)
    public static class ShadowConnectedService extends ShadowAccessibilityService {
        private AccessibilityServiceInfo info = new AccessibilityServiceInfo();

        @Implementation
        protected AccessibilityServiceInfo getServiceInfo() {
            return info;
        }

        @Implementation
        protected void setServiceInfo(AccessibilityServiceInfo info) {
            this.info = info;
        }
    }

    private static AccessibilityNodeInfo node(String className, String text, Rect bounds) {
        AccessibilityNodeInfo node = AccessibilityNodeInfo.obtain();
        node.setClassName(className);
        node.setText(text);
        node.setBoundsInScreen(bounds);
        node.setVisibleToUser(true);
        node.setEnabled(true);
        node.setClickable(true);
        node.setPackageName(RuntimeEnvironment.getApplication().getPackageName());
        return node;
    }

    /** A recorded step; with a text, its target chain picks the node that shows exactly that text. */
    private static ShortcutPageRecord step(int action, String targetText) {
        String json = targetText == null ? "{}" : "{\"targetChainId\":1,\"chainList\":[{\"id\":1,\"name\":\"SelectorChain\","
                + "\"selectors\":[{\"type\":\"AbsoluteNodeSelector\",\"id\":11,\"mode\":\"MODE_SELF_SATISFY\","
                + "\"props\":{\"textMatters\":true,\"matchText\":\"" + targetText + "\",\"shouldTextFullMatch\":true}}]}]}";
        ShortcutPageRecord record = new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create()
                .fromJson(json, ShortcutPageRecord.class);
        record.setPackageName(RuntimeEnvironment.getApplication().getPackageName());
        record.setShortcutType(3);
        record.setAction(action);
        return record;
    }

    /** Replays the steps as a recorded shortcut through ShortcutRunner and returns the result code. */
    private static int replay(AssistantService service, ShortcutPageRecord... steps) throws InterruptedException {
        Shortcut shortcut = new Shortcut();
        shortcut.setType(2);
        shortcut.setRecordList(new ArrayList<>(Arrays.asList(steps)));
        // Robolectric's screenshots can't be wrapped as bitmaps; the step logs go without one
        shadowOf(service).setTakeScreenshotErrorCode(AccessibilityService.ERROR_TAKE_SCREENSHOT_INTERNAL_ERROR);
        AtomicInteger code = new AtomicInteger(-1);
        new ShortcutRunner(service).execute(shortcut, null, new PlaybackController.PlaybackListener() {
            @Override
            public void onError(int statusCode, String extra, List infos) {
                code.set(statusCode);
            }
        });
        long end = System.currentTimeMillis() + 60000;
        while (code.get() == -1 && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(20);
        }
        return code.get();
    }

    @Test
    public void recordedStepsReplayOnTheNodesOfTheWindow() throws Exception {
        AssistantService service = Robolectric.setupService(AssistantService.class);
        AccessibilityNodeInfo root = node("android.widget.FrameLayout", null, new Rect(0, 0, 400, 800));
        AccessibilityNodeInfo search = node("android.widget.Button", "Search", new Rect(0, 0, 200, 100));
        AccessibilityNodeInfo field = node("android.widget.EditText", "old", new Rect(200, 0, 400, 100));
        AccessibilityNodeInfo list = node("android.widget.ListView", null, new Rect(0, 100, 400, 800));
        list.setScrollable(true);
        AccessibilityNodeInfo shown = node("android.widget.TextView", "Item 1", new Rect(0, 100, 400, 200));
        AccessibilityNodeInfo later = node("android.widget.TextView", "Item 30", new Rect(0, 200, 400, 300));
        shadowOf(root).addChild(search);
        shadowOf(root).addChild(field);
        shadowOf(root).addChild(list);
        shadowOf(list).addChild(shown);
        // "Item 30" comes into the list once the list is scrolled
        shadowOf(list).setOnPerformActionListener((action, arguments) -> {
            shadowOf(list).addChild(later);
            return true;
        });
        shadowOf(service).setRootInActiveWindow(root);

        ShortcutPageRecord type = step(ShortcutPageRecord.ACTION_INPUT_CONSTANT_TEXT, null);
        type.setInputConstantText("shoes");
        ShortcutPageRecord scrollTo = step(ShortcutPageRecord.ACTION_CLICK, "Item 30");
        scrollTo.setNeedScroll(true);

        assertEquals(0, replay(service, step(ShortcutPageRecord.ACTION_CLICK, "Search"), type, scrollTo));
        assertEquals(Collections.singletonList(AccessibilityNodeInfo.ACTION_CLICK), shadowOf(search).getPerformedActions());
        Pair<Integer, Bundle> typed = shadowOf(field).getPerformedActionsWithArgs().get(0);
        assertEquals(AccessibilityNodeInfo.ACTION_SET_TEXT, (int) typed.first);
        assertEquals("shoes", typed.second.getCharSequence(AccessibilityNodeInfo.ACTION_ARGUMENT_SET_TEXT_CHARSEQUENCE).toString());
        assertTrue(shadowOf(list).getPerformedActions().contains(AccessibilityNodeInfo.ACTION_SCROLL_BACKWARD));
        assertEquals(Collections.singletonList(AccessibilityNodeInfo.ACTION_CLICK), shadowOf(later).getPerformedActions());
    }

    @Test
    public void aStepWhoseNodeIsAbsentFailsThePlayback() throws Exception {
        AssistantService service = Robolectric.setupService(AssistantService.class);
        AccessibilityNodeInfo root = node("android.widget.FrameLayout", null, new Rect(0, 0, 400, 800));
        AccessibilityNodeInfo button = node("android.widget.Button", "Search", new Rect(0, 0, 200, 100));
        shadowOf(root).addChild(button);
        shadowOf(service).setRootInActiveWindow(root);

        assertEquals(1, replay(service, step(ShortcutPageRecord.ACTION_CLICK, "Checkout")));
        assertFalse(shadowOf(button).getPerformedActions().contains(AccessibilityNodeInfo.ACTION_CLICK));
    }
}

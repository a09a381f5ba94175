package chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.graphics.Rect;
import android.os.Looper;
import android.view.accessibility.AccessibilityNodeInfo;

import app.shortcut.ShortcutRunnerTest;
import app.suggest.ChatMessageCollector;
import chat.model.GatherData;

import com.google.gson.JsonArray;
import com.google.gson.JsonParser;

import java.time.Duration;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import pcg.talkbackplus.AssistantService;

/** Gather chat messages: the overlay reads the chat on screen, scrolls for more, and keeps what it read. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShortcutRunnerTest.ShadowConnectedService.class)
public class ChatGatherTest {

    @After
    public void disconnect() {
        new WeChatShortcutHelperTest().disconnect();
    }

    @Test
    public void messagesOnScreenAreGatheredAndKept() throws Exception {
        Rect screen = new Rect(0, 0, 400, 800);
        AccessibilityNodeInfo root = WeChatShortcutHelperTest.node("android.widget.FrameLayout", null, screen);
        AccessibilityNodeInfo title = WeChatShortcutHelperTest.node("android.widget.TextView", "Ann", new Rect(0, 0, 400, 50));
        AccessibilityNodeInfo list = WeChatShortcutHelperTest.node("android.widget.ListView", null, new Rect(0, 60, 400, 700));
        shadowOf(root).addChild(title);
        shadowOf(root).addChild(list);
        shadowOf(list).addChild(WeChatShortcutHelperTest.node("android.widget.TextView", "dinner tonight?", new Rect(0, 100, 150, 150)));
        shadowOf(list).addChild(WeChatShortcutHelperTest.node("android.widget.TextView", "sure, at 8", new Rect(250, 200, 400, 250)));
        AssistantService service = WeChatShortcutHelperTest.serviceShowing(root);

        GatherData topic = new GatherData().setPackageName("com.tencent.mm").setAppName("微信").setTargetName("Ann")
                .setGatherMessageType(3).setGatherMessageEndText("sure, at 8"); // up to the last message on screen
        ChatMessageCollector collector = new ChatMessageCollector(service);
        collector.showMessageOverlay(service, topic);
        long end = System.currentTimeMillis() + 20_000;
        while (collector.findMessageInfo(topic) == null && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
        }
        assertNotNull(collector.findMessageInfo(topic));
        JsonArray kept = JsonParser.parseString(collector.findMessageInfo(topic).gather_content).getAsJsonArray();
        assertEquals(2, kept.size());
        assertEquals("dinner tonight?", kept.get(0).getAsJsonObject().get("content").getAsString());
        assertEquals(false, kept.get(0).getAsJsonObject().get("isSelf").getAsBoolean());
        assertEquals("sure, at 8", kept.get(1).getAsJsonObject().get("content").getAsString());
        assertEquals(true, kept.get(1).getAsJsonObject().get("isSelf").getAsBoolean());
        collector.deleteMessageInfo("com.tencent.mm", "Ann");
    }
}

package chat;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.graphics.Rect;
import android.os.Bundle;
import android.view.View;

import app.accessibility3.LaunchManager;
import app.shortcut.ShortcutRunnerTest;
import app.suggest.ChatSuggestManager;
import backend.BackendServer;
import chat.panel.ChatProvidedByAiPanel;

import com.google.android.accessibility.talkback.databinding.RecycleItemChatToolsBinding;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.velsatro.model.ActionKey;
import com.velsatro.widget.DialogOverlay;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.util.ReflectionHelpers;

import pcg.talkbackplus.AssistantService;
import pcg.talkbackplus.framework.ComponentManager;

/** Chat reply suggestions: launch action 0,4 opens the chat tools, whose panel streams the server's reply styles. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShortcutRunnerTest.ShadowConnectedService.class)
public class ChatToolsTest {
    private BackendServer server;

    @After
    public void tearDown() {
        ComponentManager.finishAllOverlays();
        ShadowLooper.idleMainLooper();
        new WeChatShortcutHelperTest().disconnect();
        server.stop();
    }

    @Test
    public void twoReplyStylesStreamIntoThePanel() throws Exception {
        JsonObject data = JsonParser.parseString("{\"chat_tools_config\":{\"retryTime\":3,\"sendCountInTime\":10,"
                + "\"tabs\":[{\"name\":\"AI\",\"type\":\"input\"},{\"name\":\"Reply\",\"type\":\"buttons\",\"buttons\":[\"reply\",\"joke\"]}],"
                + "\"defaultRequests\":[{\"style\":\"reply\",\"type\":\"default\"},{\"style\":\"joke\",\"type\":\"default\"}]}}")
                .getAsJsonObject();
        new ChatSuggestManager(RuntimeEnvironment.getApplication()).removeDefaultConfigs(); // no reply styles picked yet
        server = new BackendServer(0, 60_000L, data, null);
        server.start();
        server.pointSettings(RuntimeEnvironment.getApplication());
        AssistantService service = WeChatShortcutHelperTest.serviceShowing(
                WeChatShortcutHelperTest.node("android.widget.FrameLayout", null, new Rect(0, 0, 400, 800)));

        Bundle chat = new Bundle();
        chat.putString("package_name", "com.tencent.mm");
        chat.putString("contact_name", "Ann");
        chat.putString("messages", "[{\"content\":\"are you free tonight\",\"msgType\":\"text\",\"isSelf\":false}]");
        new LaunchManager(service).handleShortcut(service, null, ActionKey.parse("0,4"), chat, null);
        DialogOverlay tip = await(() -> shownDialog(service));
        tip.subtitleView.performClick(); // "我知道了"
        ChatToolsOverlay overlay = (ChatToolsOverlay) ComponentManager.getCurrentOverlay();

        List<String> expected = new ArrayList<>();
        expected.add(BackendServer.STAND_IN + "reply: are you free tonight");
        expected.add(BackendServer.STAND_IN + "joke: are you free tonight");
        assertEquals(expected, await(() -> {
            ChatProvidedByAiPanel panel = ReflectionHelpers.getField(overlay, "mCpProvidedByAi");
            List<String> shown = new ArrayList<>();
            // On the default short screen the list shows one reply at a time: scroll to each row.
            for (int i = 0; panel != null && i < panel.suggestList.getAdapter().getItemCount(); i++) {
                panel.suggestList.scrollToPosition(i);
                ShadowLooper.idleMainLooper(20, java.util.concurrent.TimeUnit.MILLISECONDS);
                View row = panel.suggestList.getLayoutManager().findViewByPosition(i);
                if (row == null) return null;
                shown.add(RecycleItemChatToolsBinding.bind(row).streamPrinterView.getTextView().getText().toString());
            }
            return shown.equals(expected) ? shown : null;
        }));
    }

    private static DialogOverlay shownDialog(Context context) {
        ShadowWindowManagerImpl wm = Shadow.extract(context.getSystemService(Context.WINDOW_SERVICE));
        for (View v : wm.getViews()) {
            if (v instanceof DialogOverlay) return (DialogOverlay) v;
        }
        return null;
    }

    private static <T> T await(Supplier<T> shown) throws InterruptedException {
        long end = System.currentTimeMillis() + 10_000;
        T value = shown.get();
        while (value == null && System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper(100, java.util.concurrent.TimeUnit.MILLISECONDS);
            Thread.sleep(20);
            value = shown.get();
        }
        return value;
    }
}

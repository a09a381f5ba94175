package chat2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import app.api.ApiClient;
import app.service.ConfigStore;
import app.util.LocalConfigManager;

import backend.BackendServer;

import chatdata.ChatMessage;
import chatdata.ChatRepository;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * The chat stream backend: a question goes out through ServiceMessageHandler, ChatMessageManager
 * and ChatApiClient to the backend stand-in, and the streamed reply comes back as listener calls.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ChatStreamTest {
    private Application context;
    private BackendServer server;

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        server = new BackendServer(0, 60_000L, null, null);
        server.start();
        LocalConfigManager.init(context);
        ApiClient.initialize(context, new ConfigStore(context).getServerUrl(), null); // as the start does
        server.pointSettings(context);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void questionGetsStreamedReply() throws Exception {
        List<ChatMessage> replies = new ArrayList<>();
        ServiceMessageHandler handler = new ServiceMessageHandler(context, "7", 1);
        handler.setListener(new HistoryCallback() {
            @Override
            public void onReplyReceived(ChatMessage message) {
                replies.add(message);
            }
        });
        handler.start();
        handler.setExpectReply(2);
        handler.sendRequest("req-1", "is it raining", new ArrayList<>(), false);
        assertTrue(handler.state == 1);
        long end = System.currentTimeMillis() + 10_000;
        while (!handler.isIdle() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50));
            Thread.sleep(20);
        }
        handler.stop();
        assertTrue(handler.isIdle());

        String expected = BackendServer.STAND_IN + "is it raining";
        StringBuilder streamed = new StringBuilder();
        for (ChatMessage m : replies.subList(0, replies.size() - 1)) {
            assertTrue(m.getType() == 0 || m.getType() == 1);
            if (m.getType() == 1) streamed.append(m.getContent());
        }
        assertEquals(expected, streamed.toString());
        ChatMessage last = replies.get(replies.size() - 1);
        assertEquals(2, last.getType());
        // the reply row holds the whole answer, finished
        ChatMessage stored = new ChatRepository(context).findById(last.getId());
        assertEquals(expected, stored.getContent());
        assertEquals(2, stored.getRole());
        assertEquals(1, stored.getSendState());
    }
}

package app.suggest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Application;

import app.util.LocalConfigManager;

import chat.model.GatherData;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * The topic store of the chat topic overlay: one row per chat target, replaced on each gather.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ChatTopicManagerTest {

    @Test
    public void gatherIsKeptPerTarget() {
        Application context = RuntimeEnvironment.getApplication();
        LocalConfigManager.init(context);
        ChatTopicManager manager = new ChatTopicManager(context);

        manager.saveGather(new GatherData().setPackageName("com.tencent.mm").setTargetName("Ann").setTopics("a, b"));
        manager.saveGather(new GatherData().setPackageName("com.tencent.mm").setTargetName("Ann").setTopics("films,,music"));
        manager.saveGather(new GatherData().setPackageName("com.tencent.mm").setTargetName("Bob").setTopics("x"));

        assertEquals("films,,music", manager.queryTopicInfo("com.tencent.mm", "Ann").chat_topics);
        assertEquals(1, manager.topicDao.getChatTopics("com.tencent.mm", "Ann").size());
        assertEquals(java.util.Arrays.asList("films", "", "music"),
                manager.splitCommaList(manager.queryTopicInfo("com.tencent.mm", "Ann").chat_topics));

        manager.deleteTopics("com.tencent.mm", "Ann");
        assertNull(manager.queryTopicInfo("com.tencent.mm", "Ann"));
        assertEquals("x", manager.queryTopicInfo("com.tencent.mm", "Bob").chat_topics);
    }
}

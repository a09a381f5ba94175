package app.suggest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Application;

import app.util.LocalConfigManager;

import com.velsatro.db.model.ChatSuggestConfig;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * The chat tools' store of suggestion settings and history (user database), as the overlay and
 * its panels use it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ChatSuggestManagerTest {

    @Test
    public void settingsAndHistory() {
        Application context = RuntimeEnvironment.getApplication();
        LocalConfigManager.init(context);
        ChatSuggestManager manager = new ChatSuggestManager(context);

        manager.initDefaultApps();
        assertEquals("微信", manager.getAppConfigName("com.tencent.mm"));
        assertEquals("", manager.getAppConfigName("org.example.none"));

        // one row per app, target and message: a second save replaces the suggestions
        manager.saveChatHistory("com.tencent.mm", "Ann", "[hi]", "{\"a\":1}");
        manager.saveChatHistory("com.tencent.mm", "Ann", "[hi]", "{\"a\":2}");
        assertEquals("{\"a\":2}", manager.findHistory("com.tencent.mm", "Ann", "[hi]").suggest_info_json);
        assertEquals(1, manager.historyDao.findAll().size());
        manager.saveChatHistory("com.tencent.mm", "未知", "[hi]", "{}");
        assertEquals(1, manager.historyDao.findAll().size());

        manager.saveSuggestHistory("com.tencent.mm", "Ann", "funny", "{\"s\":1}");
        assertEquals("{\"s\":1}", manager.findAnalyzerHistory("com.tencent.mm", "Ann", "funny").suggest_info_json);
        manager.deleteHistory("com.tencent.mm", "Ann", "analyzer");
        assertNull(manager.findAnalyzerHistory("com.tencent.mm", "Ann", "funny"));

        // a default style in state 0 is listed until it is toggled
        manager.addDefaultConfig(0, "tone", "funny", 0);
        manager.addDefaultConfig(0, "tone", "calm", 0);
        manager.toggleDefaultConfig("funny", "tone");
        List<ChatSuggestConfig> listed = manager.getDefaultConfigList();
        assertEquals(1, listed.size());
        assertEquals("calm", listed.get(0).config_item_name);
        manager.toggleDefaultConfig("funny", "tone");
        assertEquals(2, manager.getDefaultConfigList().size());
    }
}

package chat;

import static org.junit.Assert.assertEquals;

import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.resources.ResourceIds;
import app.suggest.ChatSuggestManager;
import backend.BackendServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/** The suggestion settings screen: the apps and reply styles shown, a tap switches the stored choice. */
@RunWith(RobolectricTestRunner.class)
public class SuggestSettingTest {
    private BackendServer server;
    private ChatSuggestManager store;

    @Before
    public void setUp() throws Exception {
        server = new BackendServer(0, 60_000L, null, null);
        server.start();
        server.pointSettings(RuntimeEnvironment.getApplication());
        store = new ChatSuggestManager(RuntimeEnvironment.getApplication());
        store.initDefaultApps();
        store.addDefaultConfig(0, "tone", "funny", 0);
        store.addDefaultConfig(0, "tone", "calm", 0);
    }

    @After
    public void tearDown() {
        store.removeDefaultConfigs();
        store.getConfigList("group_app").forEach(c -> store.configDao.deleteEntity(c));
        server.stop();
    }

    /** Taps the chip of the list that shows the text. */
    static void tap(RecyclerView list, String text) {
        StringBuilder seen = new StringBuilder();
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView chip = list.getChildAt(i).findViewById(ResourceIds.settingItemText);
            seen.append(chip == null ? null : chip.getText()).append(',');
            if (chip != null && text.equals(chip.getText().toString())) {
                list.getChildAt(i).performClick();
                return;
            }
        }
        throw new AssertionError("no chip " + text + " among " + seen);
    }

    @Test
    public void tappingAnAppAndAStyleSwitchesThemInTheStore() throws Exception {
        SuggestSetting screen = Robolectric.buildActivity(SuggestSetting.class).setup().get();
        ShadowLooper.idleMainLooper();
        tap(screen.binding.firstList, "QQ");
        assertEquals(1, store.configDao.findByGroupAndItemName("group_app", "QQ").config_item_state);
        long end = System.currentTimeMillis() + 5000; // the styles come after the server's config
        while (screen.configListAdapter.getItemCount() == 0 && System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
        // a style chip unticked in the "tone" group, as its group's adapter reports it
        screen.configListAdapter.listener.onItemChanged("tone", "funny", false);
        assertEquals(1, store.getDefaultConfigList().size());
        assertEquals("calm", store.getDefaultConfigList().get(0).config_item_name);
    }
}

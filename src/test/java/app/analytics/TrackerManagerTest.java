package app.analytics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import backend.BackendServer;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.HashMap;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import pcg.talkbackplus.TalkbackplusApplication;

/** Analytics: a UI event reaches the collector at the address of ConfigStore (the backend stand-in). */
@RunWith(RobolectricTestRunner.class)
public class TrackerManagerTest {
    private BackendServer server;

    @Before
    public void setUp() throws Exception {
        server = new BackendServer(0, 60_000L, null, null);
        server.start();
        server.pointSettings(RuntimeEnvironment.getApplication());
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void aUiEventReachesTheCollector() throws Exception {
        // the next start reads the stored addresses: the trackers are set up again, as the start does
        TalkbackplusApplication app = (TalkbackplusApplication) RuntimeEnvironment.getApplication();
        app.initTracker();
        TrackerManager.triggerAll();

        TrackerManager.trackUiEvent("ScanTracker", "1050", "settings", "click", "", new HashMap<>());
        List<JsonObject> events = server.tracked();
        for (int i = 0; i < 100 && events.isEmpty(); i++) {
            Thread.sleep(50);
            events = server.tracked();
        }
        JsonObject event = events.get(0);
        assertTrue(event.get("tna").getAsString().startsWith("ScanTracker"));
        JsonObject data = JsonParser.parseString(event.get("ue_pr").getAsString()).getAsJsonObject();
        assertTrue(data.toString(), data.toString().contains("\"1050\""));
        assertEquals("拍拍助手", event.get("aid").getAsString());
    }
}

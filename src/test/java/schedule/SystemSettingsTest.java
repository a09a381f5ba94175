package schedule;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;

import app.api.ApiClient;
import app.service.ConfigStore;
import app.service.DistributeService;
import app.service.ShortcutManager2;
import app.util.LocalConfigManager;
import backend.BackendServer;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** Periodic sync tasks: a run stores what the server holds; within a task's interval it runs no more. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class) // the app's own start runs these tasks on its thread; here the test does
public class SystemSettingsTest {
    private Application context;
    private BackendServer server;
    private JsonObject data;

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        data = JsonParser.parseString("{\"qrcode\":[{\"id\":501,\"shortcut_id\":7,\"shortcut_name\":\"Pay code\","
                + "\"packageName\":\"com.pay\"}],\"distribute\":[{\"id\":9,\"name\":\"pay\",\"skillname\":\"Pay code\","
                + "\"type\":1,\"status\":2}]}").getAsJsonObject();
        server = new BackendServer(0, 60_000L, data, null);
        server.start();
        LocalConfigManager.init(context);
        ApiClient.initialize(context, new ConfigStore(context).getServerUrl(), null);
        server.pointSettings(context);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private static void awaitRun(SharedPreferences prefs, String task) throws InterruptedException {
        for (int i = 0; i < 100 && prefs.getLong("time__" + task, 0) == 0; i++) {
            Thread.sleep(50);
        }
    }

    @Test
    public void aRunStoresTheServersListsAndTheIntervalHoldsTheNextOne() throws Exception {
        SharedPreferences prefs = context.getSharedPreferences("schedule_task_data", Context.MODE_PRIVATE);
        SystemSettings.runPersisted(context);
        awaitRun(prefs, "ConfigSyncTask");
        awaitRun(prefs, "CalendarSyncTask");
        ShortcutManager2 shortcuts = new ShortcutManager2(context);
        assertEquals("Pay code", shortcuts.getMenuShortcut(501).shortcut_name);
        assertEquals("Pay code", new DistributeService(context).getDistributeName(9));
        long ran = prefs.getLong("time__ConfigSyncTask", 0);
        assertTrue(ran > 0);

        data.getAsJsonArray("qrcode").get(0).getAsJsonObject().addProperty("shortcut_name", "Renamed");
        SystemSettings.runPersisted(context); // within the 5 days of the config task
        Thread.sleep(300);
        assertEquals("Pay code", shortcuts.getMenuShortcut(501).shortcut_name);
        assertEquals(ran, prefs.getLong("time__ConfigSyncTask", 0));
    }
}

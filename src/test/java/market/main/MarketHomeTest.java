package market.main;

import static org.junit.Assert.assertEquals;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import app.api.ApiClient;
import app.resources.ResourceIds;
import backend.BackendServer;

/** The market home lists the processes that the backend holds. */
@RunWith(RobolectricTestRunner.class)
public class MarketHomeTest {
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
    public void listsThePublishedProcesses() throws Exception {
        ApiClient api = ApiClient.getInstance();
        api.fetchScannerCheckNo("13800138000").join();
        api.loginPhone("13800138000", server.lastCheckNo("13800138000"), "d").join();
        File data = File.createTempFile("process", ".dat");
        Files.write(data.toPath(), new byte[]{1});
        for (String name : new String[]{"Morning news", "Pay the bill"}) {
            Map<String, Object> params = new HashMap<>();
            params.put("name", name);
            params.put("publicType", 1);
            params.put("file", data);
            api.postMultipart("/market/publish", params, null).get();
        }

        MarketHomeActivity home = Robolectric.buildActivity(MarketHomeActivity.class).setup().get();
        RecyclerView list = home.findViewById(ResourceIds.btnServiceList);
        for (int i = 0; i < 100 && (list.getAdapter() == null || list.getAdapter().getItemCount() < 3); i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
        }
        assertEquals(3, list.getAdapter().getItemCount()); // the header row and the two processes
    }
}

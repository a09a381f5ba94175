package app.accessibility3;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.Intent;

import app.api.ApiClient;
import app.db.dao.DirectiveDao;
import app.util.LocalConfigManager;
import backend.BackendServer;

import com.google.gson.Gson;
import com.velsatro.db.model.UserDirective;
import com.velsatro.model.ServiceDirective;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import pcg.talkbackplus.CoreService;

/** Sync after login: the core service's receiver pulls the account's directives on ACTION_LOGIN_SUCCESS. */
@RunWith(RobolectricTestRunner.class)
public class StartupReceiverTest {
    private BackendServer server;

    @Before
    public void setUp() throws Exception {
        server = new BackendServer(0, 60_000L, null, null);
        server.start();
        server.pointSettings(RuntimeEnvironment.getApplication());
    }

    @After
    public void tearDown() {
        new DirectiveDao(RuntimeEnvironment.getApplication()).deleteUserDirective("sync-k1");
        LocalConfigManager.putString("uid", "");
        server.stop();
    }

    @Test
    public void loginBroadcastSyncsTheAccountsDirectives() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ApiClient api = ApiClient.getInstance();
        api.fetchScannerCheckNo("13800000031").join();
        LocalConfigManager.putString("uid",
                api.loginPhone("13800000031", server.lastCheckNo("13800000031"), "d").join().getUuid());
        api.addInstruction(new Gson().fromJson("{\"key\":\"sync-k1\",\"service_name\":\"Open camera\","
                + "\"service_type\":3,\"names\":[{\"name\":\"camera\",\"weight\":2}]}", ServiceDirective.class)).join();

        Robolectric.buildService(CoreService.class).create();
        app.sendBroadcast(new Intent("com.velsatro.scanner.ACTION_LOGIN_SUCCESS"));
        DirectiveDao dao = new DirectiveDao(app);
        UserDirective synced = null;
        for (int i = 0; i < 100 && synced == null; i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(50);
            synced = dao.getUserDirective("sync-k1");
        }
        assertEquals("Open camera", synced.service_name);
    }
}

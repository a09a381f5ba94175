package pcg.talkbackplus;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.provider.Settings;

import com.velsatro.model.ActionKey;
import com.velsatro.shared.communicate.result.ActionResult;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;

import action.ActionController;
import app.core.ApplicationImp;
import app.service.GestureConfigService;
import app.util.LocalConfigManager;
import backend.BackendServer;

/** A tap that the context engine recognises runs the bound action through tap.TapAction. */
@RunWith(RobolectricTestRunner.class)
public class EngineTapActionTest {
    private BackendServer server;
    private ApplicationImp component;
    private AssistantService service;

    @After
    public void tearDown() {
        component.release();
        service.onDestroy();
        server.stop();
    }

    @Test
    public void engineTopTapRunsBoundAction() throws Exception {
        ShadowEnvironment.addExternalDir("sdcard");
        Application app = RuntimeEnvironment.getApplication();
        server = new BackendServer(0, 60_000L, null, null);
        server.start();
        server.pointSettings(app);
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES,
                new ComponentName(app, AssistantService.class).flattenToString());
        LocalConfigManager.setPolicyAgreed(true);
        new GestureConfigService(app).setTopTapConfig(ActionKey.parse("0,0"));
        component = new ApplicationImp((TalkbackplusApplication) app).init();
        service = Robolectric.setupService(AssistantService.class);
        service.onServiceConnected();
        ActionController controller = (ActionController) component.getScreenMonitor();
        for (int i = 0; i < 400 && !controller.libraryReady; i++) {
            Thread.sleep(50);
        }

        controller.loaderManager.engine.actionListener.onAction(new ActionResult("action.toptap.action"));
        Intent started = null;
        for (int i = 0; i < 100 && started == null; i++) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
            started = shadowOf(app).getNextStartedActivity();
        }
        assertTrue(started.getBooleanExtra("from_toptap", false));
    }
}

package guide;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.os.Build;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;

import backend.BackendServer;
import pcg.talkbackplus.guide.AccGuideReceiver;
import pcg.talkbackplus.guide.AccessibilityGuideService;

/** On a device the server knows, confirming the guide dialog binds the guide service, which starts the guide. */
@RunWith(RobolectricTestRunner.class)
public class AccessibilityGuideTest {
    private BackendServer server;
    private ServiceController<AccessibilityGuideService> guideService;

    @After
    public void tearDown() {
        guideService.destroy();
        server.stop();
    }

    @Test
    public void confirmedGuideStartsOnTheGuideService() throws Exception {
        ShadowEnvironment.addExternalDir("sdcard");
        Application app = RuntimeEnvironment.getApplication();
        JsonObject data = new JsonObject();
        JsonArray brands = new JsonArray();
        brands.add(Build.MODEL);
        data.add("accessibility_guide", brands);
        server = new BackendServer(0, 60_000L, data, null);
        server.start();
        server.pointSettings(app);
        guideService = Robolectric.buildService(AccessibilityGuideService.class).create();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AccessibilityGuideService.class),
                guideService.get().onBind(null));

        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        AccessibilityGuideController guide = new AccessibilityGuideController(activity, null);
        guide.startGuide(null);
        for (int i = 0; i < 100 && guide.guideDialog == null; i++) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
        }
        guide.guideDialog.primaryListener.onClick(guide.guideDialog);
        boolean started = false;
        for (int i = 0; i < 100 && !started; i++) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
            started = shadowOf(app).getBroadcastIntents().stream().anyMatch(b -> AccGuideReceiver.ACTION_START.equals(b.getAction()));
        }
        assertTrue(started);
    }
}

package pcg.talkbackplus;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.provider.Settings;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

import accessibility.AccessibilityController;
import accessibility.IAutomationCallback;
import app.core.ApplicationImp;
import backend.BackendServer;

/** The remote controller that CoreService hands out: service state, and a shortcut run from its JSON. */
@RunWith(RobolectricTestRunner.class)
public class CoreServiceBinderTest {
    private ServiceController<CoreService> core;
    private AssistantService service;
    private ApplicationImp component;
    private BackendServer server;

    @After
    public void tearDown() {
        AssistantService.parts = null;
        if (component != null) component.release();
        if (service != null) service.onDestroy();
        core.destroy();
        server.stop();
    }

    @Test
    public void reportsStateAndRunsShortcutJson() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ShadowEnvironment.addExternalDir("sdcard");
        server = new BackendServer(0, 60_000L, null, null);
        server.start();
        server.pointSettings(app);
        AssistantService.sInstance = null; // a service left connected by an earlier test
        core = Robolectric.buildService(CoreService.class).create();
        AccessibilityController controller = AccessibilityController.Stub.asInterface(core.get().onBind(new Intent()));
        assertEquals(AssistantService.STATE_IDLE, controller.getState());

        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES,
                new ComponentName(app, AssistantService.class).flattenToString());
        assertEquals(AssistantService.STATE_ENABLED, controller.getState());
        component = new ApplicationImp((TalkbackplusApplication) app);
        AssistantService.parts = component;
        service = Robolectric.setupService(AssistantService.class);
        ReflectionHelpers.callInstanceMethod(service, "onServiceConnected");
        assertEquals(AssistantService.STATE_RUNNING, controller.getState());

        List<Integer> codes = new ArrayList<>();
        controller.requestAction("{\"type\":1,\"schema\":\"demo://open\",\"packageName\":\"com.example.demo\"}", null,
                new IAutomationCallback.AutomationCallbackStub() {
                    @Override
                    public void onEvent(int code, String message) {
                        codes.add(code);
                    }
                });
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals("demo://open", started.getDataString());
        assertEquals("com.example.demo", started.getPackage());
        ShadowLooper.idleMainLooper(600, java.util.concurrent.TimeUnit.MILLISECONDS);
        assertEquals(List.of(0), codes);
    }
}

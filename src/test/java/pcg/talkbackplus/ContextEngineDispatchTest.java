package pcg.talkbackplus;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.os.Vibrator;
import android.provider.Settings;
import android.view.View;
import android.view.accessibility.AccessibilityEvent;

import androidx.preference.PreferenceManager;

import com.velsatro.shared.communicate.result.ActionResult;
import com.velsatro.shared.communicate.result.ContextResult;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowVibrator;

import action.ActionController;
import app.core.ApplicationImp;
import app.util.LocalConfigManager;
import backend.BackendServer;
import pcg.talkbackplus.framework.ComponentManager;

/**
 * The context engine as the service's component starts it: results the engine hands to its
 * listeners reach their handlers through ActionController (close action, pocket mode).
 */
@RunWith(RobolectricTestRunner.class)
public class ContextEngineDispatchTest {
    private BackendServer server;
    private ApplicationImp component;
    private ActionController controller;
    private AssistantService service;

    @Before
    public void setUp() throws Exception {
        ShadowEnvironment.addExternalDir("sdcard");
        Application app = RuntimeEnvironment.getApplication();
        server = new BackendServer(0, 60_000L, null, null);
        server.start();
        server.pointSettings(app);
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES,
                new ComponentName(app, AssistantService.class).flattenToString());
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        component = new ApplicationImp((TalkbackplusApplication) app).init();
        service = Robolectric.setupService(AssistantService.class);
        service.onServiceConnected();
        AccessibilityEvent page = AccessibilityEvent.obtain(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED);
        page.setPackageName("com.example.notes");
        page.setClassName("com.example.notes.MainActivity");
        service.onAccessibilityEvent(page);

        // The engine's version check finds no new engine; the engine in place is loaded and bound.
        controller = (ActionController) component.getScreenMonitor();
        long end = System.currentTimeMillis() + 20_000;
        while (!controller.libraryReady && System.currentTimeMillis() < end) {
            Thread.sleep(50);
        }
        assertTrue(controller.libraryReady);
    }

    @After
    public void tearDown() {
        ComponentManager.finishAllOverlays();
        ShadowLooper.idleMainLooper();
        component.release();
        service.onDestroy();
        server.stop();
    }

    /**
     * Raising the phone (the engine's close action) starts the voice directive with its vibration
     * feedback; with its setting off the action does nothing.
     */
    @Test
    public void theEngineCloseActionStartsTheVoiceDirective() {
        ShadowVibrator vibrator = shadowOf((Vibrator) RuntimeEnvironment.getApplication().getSystemService(Context.VIBRATOR_SERVICE));
        controller.loaderManager.engine.actionListener.onAction(new ActionResult("action.close.action"));
        ShadowLooper.idleMainLooper();
        assertFalse(vibrator.isVibrating());

        LocalConfigManager.putBoolean2("preference_close_top_open_directive_voice", true);
        controller.loaderManager.engine.actionListener.onAction(new ActionResult("action.close.action"));
        ShadowLooper.idleMainLooper();
        assertTrue(vibrator.isVibrating());
    }

    @Test
    public void inPocketLocksTheScreenUntilOutOfPocket() {
        LocalConfigManager.putBoolean("preference_pocket_mode_enable", true);
        controller.loaderManager.engine.contextListener.onContext(new ContextResult("InPocket"));
        ShadowLooper.idleMainLooper();
        View lock = controller.pocketHandler.pocketService.pocketOverlay.binding.getRoot();
        assertTrue(lock.isAttachedToWindow());

        controller.loaderManager.engine.contextListener.onContext(new ContextResult("OutOfPocket"));
        ShadowLooper.idleMainLooper();
        assertNull(controller.pocketHandler.pocketService);
        assertFalse(lock.isAttachedToWindow());
    }

    /** After the slider's unlock picked a time, pocket mode stays off until that time. */
    @Test
    public void noLockWhileThePickedPocketTimeRuns() {
        LocalConfigManager.putBoolean("preference_pocket_mode_enable", true);
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putLong("setting_pocket_time", System.currentTimeMillis() + 600_000).apply();
        controller.onContext(new ContextResult("InPocket"));
        assertFalse(controller.pocketHandler.pocketService.pocketOverlay.shown);
    }
}

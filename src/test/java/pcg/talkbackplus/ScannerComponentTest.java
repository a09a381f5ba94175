package pcg.talkbackplus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import pcg.talkbackplus.framework.ComponentManager;
import scanner.ui.ScannerComponent;
import scanner.ui.ScannerMainActivity;

/** The scanner's floating button, shown by the service's component manager, opens the scanner screen with its options and closes. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ScannerComponentTest {

    @Test
    public void clickOpensTheScannerScreen() {
        Application app = RuntimeEnvironment.getApplication();
        AssistantService service = Robolectric.setupService(AssistantService.class);
        service.onServiceConnected();
        ComponentManager manager = new ComponentManager(service);
        Bundle options = new Bundle();
        options.putBoolean("from_toptap", true);
        manager.attachComponent(new ScannerComponent(service), options);

        manager.componentStack.peek().getView().performClick();
        ShadowLooper.idleMainLooper();
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(ScannerMainActivity.class.getName(), started.getComponent().getClassName());
        assertTrue(started.getBooleanExtra("from_toptap", false));
        assertTrue(manager.componentStack.isEmpty());
    }

    @Test
    public void clearingTheComponentsRemovesTheButton() {
        AssistantService service = Robolectric.setupService(AssistantService.class);
        service.onServiceConnected();
        ComponentManager manager = new ComponentManager(service);
        manager.attachComponent(new ScannerComponent(service), new Bundle());
        View button = manager.componentStack.peek().getView();

        manager.clearComponents();
        ShadowLooper.idleMainLooper();
        assertFalse(button.isAttachedToWindow());
        assertTrue(manager.componentStack.isEmpty());
    }
}

package pcg.talkbackplus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.provider.Settings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class AssistantServiceTest {

    @Test
    public void countsAsEnabledOnlyWhileConnectedAndSwitchedOnInSettings() {
        Application app = RuntimeEnvironment.getApplication();
        AssistantService service = Robolectric.setupService(AssistantService.class);
        service.onServiceConnected();
        assertSame(service, AssistantService.getInstance());
        assertFalse(AssistantService.isServiceEnabled(app));

        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES,
                "other/.Service:" + new ComponentName(app, AssistantService.class).flattenToString());
        assertTrue(AssistantService.isServiceEnabled(app));

        service.handleIntent(new Intent(Intent.ACTION_VIEW));
        Intent started = Shadows.shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK);

        service.onUnbind(new Intent());
        assertFalse(AssistantService.isServiceEnabled(app));
        assertTrue(AssistantService.isEnabledInSettings(app));
    }
}

package pcg.talkbackplus.overlay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.velsatro.widget.CircleProgressBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.time.Duration;

import app.resources.ResourceIds;
import pcg.talkbackplus.framework.ComponentManager;

/** The automation progress window follows the step and finish broadcasts and closes after finish. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class AutomationLoadingComponentTest {

    private static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    @Test
    public void stepsShowProgressAndTheWindowClosesAfterFinish() {
        Context app = RuntimeEnvironment.getApplication();
        ComponentManager manager = ComponentManager.instance = new ComponentManager(app);
        ProgressOverlayView progress = new ProgressOverlayView(app);
        progress.attachContent();
        progress.postProgress(0, 4, "starting");
        progress.addToWindow();
        idle(10);
        assertTrue(manager.getCurrentComponent() instanceof AutomationLoadingComponent);
        View view = manager.componentStack.getFirst().getView();
        TextView tip = view.findViewById(ResourceIds.tip_text);
        assertEquals("starting", tip.getText().toString());

        progress.postProgress(3, 4, "step 3");
        idle(600);
        assertEquals(75, ((CircleProgressBar) view.findViewById(ResourceIds.progress_view)).currentProgress);
        assertEquals("step 3", tip.getText().toString());

        progress.finishWithMessage(0, "done");
        idle(100);
        assertEquals("done", tip.getText().toString());
        assertEquals(View.INVISIBLE, view.findViewById(ResourceIds.progress_view).getVisibility());
        idle(1000);
        assertNull(manager.getCurrentComponent());
    }
}

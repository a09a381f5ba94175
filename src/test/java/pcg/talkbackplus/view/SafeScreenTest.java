package pcg.talkbackplus.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.util.List;

/** The safe-area probe broadcasts the screen size a second after it opens, then closes. */
@RunWith(RobolectricTestRunner.class)
public class SafeScreenTest {
    @Test
    public void broadcastsScreenSizeAndFinishes() {
        ActivityController<SafeScreenActivity> controller = Robolectric.buildActivity(SafeScreenActivity.class).setup();
        ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);
        List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
        Intent result = sent.get(sent.size() - 1);
        assertEquals("com.velsatro.scanner.action.request_safe_screen_result", result.getAction());
        assertEquals(RuntimeEnvironment.getApplication().getResources().getDisplayMetrics().widthPixels,
                result.getIntExtra("width", -1));
        assertTrue(controller.get().isFinishing());
    }
}

package scanner.viewmodel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

/** Voice code lookup: the model listens through the speech engine; a timeout stops the listening and ends with state 3. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class VoiceCommandViewModelTest {

    @Test
    public void timeoutStopsListeningAndEndsTheLookup() {
        Application app = RuntimeEnvironment.getApplication();
        VoiceCommandViewModel model = new VoiceCommandViewModel(app);
        model.recognizer.startListening();
        assertTrue(model.recognizer.isListening());

        model.handler.sendEmptyMessage(model.MSG_TIMEOUT);
        ShadowLooper.idleMainLooper();
        assertFalse(model.recognizer.isListening());
        assertEquals(Integer.valueOf(3), model.stateLive.getValue());
    }
}

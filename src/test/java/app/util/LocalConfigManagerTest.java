package app.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class LocalConfigManagerTest {
    /** Settings are kept as text in the local_config table and read back typed. */
    @Test
    public void keepsSettingsInTheDatabaseAndFallsBackOnMissingOrBadValues() {
        LocalConfigManager.init(RuntimeEnvironment.getApplication());
        LocalConfigManager.putBoolean("preference_pocket_mode_enable", true);
        LocalConfigManager.putInt("count", 7);
        LocalConfigManager.putString("bad_int", "x7");
        assertTrue(LocalConfigManager.isActionEnabled("InPocketContext"));
        assertEquals(7, LocalConfigManager.getInt("count", 0));
        assertEquals(3, LocalConfigManager.getInt("bad_int", 3));

        LocalConfigManager.remove("count");
        assertEquals(-1, LocalConfigManager.getInt("count", -1));
    }
}

package pcg.talkbackplus.skill.contextlib;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.preference.Preference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import app.util.DeviceUtils;
import router.Router;

/** The context-lib debug screen (Dashboard's context_lib_debug): shows the device id and copies it. */
@RunWith(RobolectricTestRunner.class)
public class ContextLibDebugTest {
    @Test
    public void deviceIdRowCopiesTheId() {
        Router.getInstance().build("/setting/context_lib_debug").navigation(RuntimeEnvironment.getApplication());
        ShadowLooper.idleMainLooper();
        assertEquals(ContextLibDebugPreferenceActivity.class.getName(),
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getClassName());

        ContextLibDebugPreferenceActivity screen = Robolectric.buildActivity(ContextLibDebugPreferenceActivity.class).setup().get();
        Preference deviceId = screen.findPreference("context_lib_device_id");
        assertEquals(DeviceUtils.getDeviceId(), deviceId.getSummary());
        deviceId.getOnPreferenceClickListener().onPreferenceClick(deviceId);
        ClipboardManager clipboard = (ClipboardManager) screen.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(DeviceUtils.getDeviceId(), clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        screen.debugPathPreference.getOnPreferenceChangeListener().onPreferenceChange(screen.debugPathPreference, "/sdcard/lib");
        assertEquals("Debug路径：/sdcard/lib", screen.debugPathPreference.getTitle().toString());
    }
}

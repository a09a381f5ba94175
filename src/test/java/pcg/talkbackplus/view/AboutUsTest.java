package pcg.talkbackplus.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowDialog;

import app.resources.ResourceIds;
import app.resources.IdRes2;
import app.util.DeviceUtils;

/** The about page shows the version and the Android id; six quick taps on the version show the device. */
@RunWith(RobolectricTestRunner.class)
public class AboutUsTest {
    @Test
    public void showsVersionAndDeviceInfoOnQuickTaps() {
        AboutUsActivity about = Robolectric.buildActivity(AboutUsActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        TextView version = about.findViewById(ResourceIds.version_code);
        assertTrue(version.getText().toString().contains("(3325ca9)"));
        assertEquals(DeviceUtils.getAndroidId(), ((TextView) about.findViewById(ResourceIds.android_id)).getText().toString());

        for (int i = 0; i < 7; i++) {
            version.performClick();
        }
        ShadowLooper.idleMainLooper();
        TextView toast = ShadowDialog.getLatestDialog().findViewById(IdRes2.text);
        assertTrue(toast.getText().toString().startsWith("brand=" + DeviceUtils.getDeviceModel()));
    }
}

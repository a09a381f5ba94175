package app.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class DeviceUtilsTest {
    /** The rpa-version and app-update decisions read {major part differs, order}. */
    @Test
    public void comparesVersionsPartByPartAsNumbers() {
        assertArrayEquals(new int[]{0, -1}, DeviceUtils.compareVersionDetail("3.1.0", "3.2.0"));
        assertArrayEquals(new int[]{1, -1}, DeviceUtils.compareVersionDetail("3.1.0", "4.0.0"));
        assertArrayEquals(new int[]{0, 1}, DeviceUtils.compareVersionDetail("3.10.0", "3.9"));
        assertArrayEquals(new int[]{0, 0}, DeviceUtils.compareVersionDetail("3.3", "3.3.0"));
        assertEquals(-1, DeviceUtils.compareVersion("3.3.1", "3.3.2-beta"));
    }
}

package app.resources;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.res.Resources;

import java.io.InputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** Ids that the code gives as numbers name, in the built resource table, what the code uses them as. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class NumberedResourcesTest {
    @Test
    public void soundsTouchIndicatorAndColoursKeepTheirNumbers() throws Exception {
        Resources res = RuntimeEnvironment.getApplication().getResources();
        // GestureHelper.initResources loads these into its SoundPool
        for (int id : new int[] {StyleRes.style17, StyleRes.style18, StyleRes.style9, StyleRes.style14,
                StyleRes.style6, StyleRes.style11, StyleRes.style10, StyleRes.style12, StyleRes.style13}) {
            assertEquals("raw", res.getResourceTypeName(id));
            try (InputStream in = res.openRawResource(id)) {
                assertTrue(in.read() >= 0);
            }
        }
        // GestureHelper / AccessibilityHelper show this as the touch indicator
        assertEquals(IdRes2.id136, app.shortcut.DrawableIds.iconDrawable);
        assertNotNull(res.getDrawable(IdRes2.id136, null));
        for (int id : new int[] {ColorRes.color4, ColorRes.color6, ColorRes.color9, ColorRes.color11}) {
            assertEquals("color", res.getResourceTypeName(id));
        }
        assertEquals(res.getColor(ColorRes.highlight_text, null), res.getColor(ColorRes.color6, null));
    }
}

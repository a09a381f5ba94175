package pcg.talkbackplus.setting;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import app.resources.ResourceIds;

/** The wake-up mode screen lists back tap and top tap. */
@RunWith(RobolectricTestRunner.class)
public class WakeUpModeTest {
    @Test
    public void listsTheTwoWakeUpModes() {
        WakeUpModeActivity screen = Robolectric.buildActivity(WakeUpModeActivity.class).setup().get();
        RecyclerView list = screen.findViewById(ResourceIds.item_recycler_view);
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 2000);
        assertEquals(2, list.getChildCount());
        assertEquals("背部轻拍", ((TextView) list.getChildAt(0).findViewById(ResourceIds.name)).getText().toString());
        assertEquals("顶部轻拍", ((TextView) list.getChildAt(1).findViewById(ResourceIds.name)).getText().toString());
    }
}

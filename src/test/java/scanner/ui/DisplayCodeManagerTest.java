package scanner.ui;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.velsatro.app.ReportActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;

import app.resources.ResourceIds;
import router.Router;

/** The display-code manager (/setting/display_code) lists the codes with a feedback row that opens the report page. */
@RunWith(RobolectricTestRunner.class)
public class DisplayCodeManagerTest {
    @Test
    public void listsCodesAndOpensFeedback() {
        ShadowEnvironment.addExternalDir("sdcard");
        Router.getInstance().build("/setting/display_code").navigation(RuntimeEnvironment.getApplication());
        ShadowLooper.idleMainLooper();
        assertEquals(DisplayCodeManagerActivity.class.getName(),
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getClassName());

        DisplayCodeManagerActivity screen = Robolectric.buildActivity(DisplayCodeManagerActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        RecyclerView list = screen.findViewById(ResourceIds.l2);
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 4000);
        int feedback = list.getAdapter().getItemCount() - 1; // after the codes stored so far
        assertEquals("推荐选择", ((TextView) list.getChildAt(0).findViewById(ResourceIds.headerTitle)).getText().toString());
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
        list.getChildAt(feedback).findViewById(ResourceIds.v4).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(ReportActivity.class.getName(),
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getClassName());
    }
}

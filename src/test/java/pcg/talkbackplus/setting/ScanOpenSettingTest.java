package pcg.talkbackplus.setting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import res.R;

/** The scan preference's open-setting page lists the code groups and opens a group's app picker. */
@RunWith(RobolectricTestRunner.class)
public class ScanOpenSettingTest {
    @Test
    public void listsTheGroupsAndOpensAGroupsAppPicker() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ScanPreferenceActivity.class)
                .putExtra("destination", R.id.scanOpenSetting);
        ScanPreferenceActivity activity = Robolectric.buildActivity(ScanPreferenceActivity.class, intent).setup().get();
        ShadowLooper.idleMainLooper();
        RecyclerView list = activity.findViewById(R.id._simple_list_recycler_view);
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        assertTrue(list.getAdapter().getItemCount() > 0);
        View row = list.getChildAt(0);
        assertEquals("未设置", ((TextView) row.findViewById(R.id._setting_summary)).getText().toString());

        row.performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(R.id.groupDetail, activity.getNavController2().getCurrentDestination().getId());
    }
}

package pcg.talkbackplus.setting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;

import res.R;

/** The scan preference: its default-app page and its group list open a group's app picker. */
@RunWith(RobolectricTestRunner.class)
public class ScanOpenSettingTest {
    @Test
    public void listsTheGroupsAndOpensAGroupsAppPicker() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ScanPreferenceActivity.class)
                .putExtra("destination", R.id.scan_default_app_page);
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

    /** The group list (the page the settings menu opens): a finger's tap on a group opens its app picker. */
    @Test
    public void groupListTapOpensTheGroupsAppPicker() {
        ShadowEnvironment.addExternalDir("sdcard");
        ScanPreferenceActivity activity = Robolectric.buildActivity(ScanPreferenceActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        RecyclerView list = ((ScanPreferenceGroupFragment) activity.getSupportFragmentManager().getPrimaryNavigationFragment()
                .getChildFragmentManager().getPrimaryNavigationFragment()).groupRecycler;
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        long t = SystemClock.uptimeMillis();
        list.getChildAt(0).dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
        list.getChildAt(0).dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 10, 10, 0));
        ShadowLooper.idleMainLooper();
        assertEquals(R.id.groupDetail, activity.getNavController2().getCurrentDestination().getId());
    }
}

package pcg.talkbackplus.setting;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import app.util.LocalConfigManager;
import res.R;
import router.Router;

/** The legacy settings menu (route /setting/main) lists its eight items and opens them. */
@RunWith(RobolectricTestRunner.class)
public class SettingMenuTest {
    private static String openedBy(RecyclerView list, int position) {
        list.getChildAt(position).performClick();
        ShadowLooper.idleMainLooper();
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getClassName();
    }

    @Test
    public void menuItemsOpenTheirScreens() {
        LocalConfigManager.putString("uid", "1"); // signed in: the user centre's route opens the login otherwise
        Router.getInstance().build("/setting/main").navigation(RuntimeEnvironment.getApplication());
        ShadowLooper.idleMainLooper();
        assertEquals(SettingActivity.class.getName(),
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getClassName());

        SettingActivity settings = Robolectric.buildActivity(SettingActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        RecyclerView list = settings.findViewById(R.id.recycler_view);
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 4000);
        assertEquals(8, list.getAdapter().getItemCount());
        assertEquals(ScanPreferenceActivity.class.getName(), openedBy(list, 0));
        assertEquals(PermissionActivity.class.getName(), openedBy(list, 1));
        assertEquals("com.velsatro.app.user.UserCenterActivity", openedBy(list, 6));
        assertEquals("pcg.talkbackplus.view.AboutUsActivity", openedBy(list, 7));
    }
}

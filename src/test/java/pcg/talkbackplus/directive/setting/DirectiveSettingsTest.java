package pcg.talkbackplus.directive.setting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Color;

import androidx.fragment.app.Fragment;

import com.velsatro.activity.SinglePageActivity;
import com.velsatro.service.DirectiveConfigService;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import app.resources.ResourceIds;
import app.util.LocalConfigManager;

/** The directive launch settings (list -> per-trigger page -> switch) and the side bar's look. */
@RunWith(RobolectricTestRunner.class)
public class DirectiveSettingsTest {
    @After
    public void tearDown() {
        LocalConfigManager.putBoolean2("preference_broadside_open_directive", false);
    }

    /** The broadside row opens its page in the host; its switch stores the trigger's setting. */
    @Test
    public void theSideTriggerSwitchIsStored() {
        DirectiveLaunchSetting list = Robolectric.buildActivity(DirectiveLaunchSetting.class).setup().get();
        list.binding.itemOne.getRoot().performClick();
        Intent page = shadowOf(list).getNextStartedActivity();
        assertEquals(DirectiveLaunchSettingHost.class.getName(), page.getComponent().getClassName());

        SinglePageActivity host = Robolectric.buildActivity(DirectiveLaunchSettingHost.class, page).setup().get();
        ShadowLooper.idleMainLooper();
        Fragment shown = host.navHostFragment.getChildFragmentManager().getPrimaryNavigationFragment();
        DirectiveSidebarLaunchSettingFragment fragment = (DirectiveSidebarLaunchSettingFragment) shown;
        fragment.binding.settingItem.toggle.performClick();
        ShadowLooper.idleMainLooper();

        assertTrue(LocalConfigManager.getBoolean2("preference_broadside_open_directive", false));
    }

    /** The side bar page keeps the picked colour and bar mode for the broadside bar. */
    @Test
    public void theSideBarLookIsStored() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), DirectiveSidebarSetting.class)
                .putExtra("key", "preference_broadside_open_directive");
        DirectiveSidebarSetting page = Robolectric.buildActivity(DirectiveSidebarSetting.class, intent).setup().get();
        page.findViewById(ResourceIds.mask_1_mode_radio_1).performClick();
        page.findViewById(ResourceIds.normal_mode_radio_2).performClick();

        DirectiveConfigService.SideBarConfig stored =
                new DirectiveConfigService(RuntimeEnvironment.getApplication()).getSideBarConfig();
        assertEquals(Color.parseColor("#4D27C393"), stored.getActiveColor());
        assertEquals(2, stored.getBarStatus());
    }
}

package pcg.talkbackplus.directive.setting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Color;
import android.provider.Settings;

import androidx.fragment.app.Fragment;

import com.velsatro.activity.SinglePageActivity;
import com.velsatro.service.DirectiveConfigService;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import app.core.ApplicationImp;
import app.resources.ResourceIds;
import app.util.LocalConfigManager;
import pcg.talkbackplus.AssistantService;
import pcg.talkbackplus.CoreService;
import pcg.talkbackplus.TalkbackplusApplication;

/** The directive launch settings (list -> per-trigger page -> switch) and the side bar's look. */
@RunWith(RobolectricTestRunner.class)
public class DirectiveSettingsTest {
    @After
    public void tearDown() {
        LocalConfigManager.putBoolean2("preference_broadside_open_directive", false);
        LocalConfigManager.putBoolean2("preference_unlock_open_directive", false);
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

    /**
     * The unlock row opens its page; with the microphone allowed and the accessibility service running
     * (its ":acc" parts, reached from the main process through CoreService), its switch stays on.
     */
    @Test
    public void theUnlockSwitchTurnsOnWhileTheServiceRuns() {
        TalkbackplusApplication app = (TalkbackplusApplication) RuntimeEnvironment.getApplication();
        LocalConfigManager.putBoolean2("preference_unlock_open_directive", false);
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        app.accComponent = new ApplicationImp(app);
        AssistantService.parts = app.accComponent;
        AssistantService service = Robolectric.setupService(AssistantService.class);
        ReflectionHelpers.callInstanceMethod(service, "onServiceConnected");
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES,
                new ComponentName(app, AssistantService.class).flattenToString());
        ServiceController<CoreService> core = Robolectric.buildService(CoreService.class).create();
        app.mainComponent.onServiceConnected(new ComponentName(app, CoreService.class), core.get().onBind(new Intent()));

        DirectiveLaunchSetting list = Robolectric.buildActivity(DirectiveLaunchSetting.class).setup().get();
        list.binding.itemFive.getRoot().performClick();
        Intent page = shadowOf(list).getNextStartedActivity();
        SinglePageActivity host = Robolectric.buildActivity(DirectiveLaunchSettingHost.class, page).setup().get();
        ShadowLooper.idleMainLooper();
        DirectiveUnlockLaunchSettingFragment fragment = (DirectiveUnlockLaunchSettingFragment)
                host.navHostFragment.getChildFragmentManager().getPrimaryNavigationFragment();
        fragment.binding.settingItem.toggle.performClick();
        ShadowLooper.idleMainLooper();

        assertTrue(LocalConfigManager.getBoolean2("preference_unlock_open_directive", false));
        assertTrue(fragment.binding.settingItem.toggle.isChecked());
        service.onUnbind(new Intent());
        core.destroy();
        AssistantService.parts = null;
        app.accComponent = null;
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

package pcg.talkbackplus.setting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Build;
import android.provider.Settings;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonParser;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import app.core.ApplicationImp;
import app.util.LocalConfigManager;
import backend.BackendServer;
import pcg.talkbackplus.AssistantService;
import pcg.talkbackplus.CoreService;
import pcg.talkbackplus.TalkbackplusApplication;
import pcg.talkbackplus.shortcut.automation.AutoBatteryManager;
import res.R;
import router.Router;

/** The legacy settings menu (route /setting/main) lists its eight items and opens them. */
@RunWith(RobolectricTestRunner.class)
public class SettingMenuTest {
    private BackendServer server;
    private ServiceController<CoreService> core;

    @After
    public void tearDown() {
        if (core != null) core.destroy();
        AssistantService.parts = null;
        ((TalkbackplusApplication) RuntimeEnvironment.getApplication()).accComponent = null;
        if (server != null) server.stop();
    }

    private static Intent open(RecyclerView list, int position) {
        list.getChildAt(position).performClick();
        ShadowLooper.idleMainLooper();
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    private static String openedBy(RecyclerView list, int position) {
        return open(list, position).getComponent().getClassName();
    }

    private static RecyclerView layout(RecyclerView list) {
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 4000);
        return list;
    }

    private static RecyclerView menu() {
        SettingActivity settings = Robolectric.buildActivity(SettingActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        return layout(settings.findViewById(R.id.recycler_view));
    }

    @Test
    public void menuItemsOpenTheirScreens() {
        LocalConfigManager.putString("uid", "1"); // signed in: the user centre's route opens the login otherwise
        Router.getInstance().build("/setting/main").navigation(RuntimeEnvironment.getApplication());
        ShadowLooper.idleMainLooper();
        assertEquals(SettingActivity.class.getName(),
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getClassName());

        RecyclerView list = menu();
        assertEquals(8, list.getAdapter().getItemCount());
        assertEquals(ScanPreferenceActivity.class.getName(), openedBy(list, 0));
        assertEquals(PermissionActivity.class.getName(), openedBy(list, 1));
        assertEquals("com.velsatro.app.user.UserCenterActivity", openedBy(list, 6));
        assertEquals("pcg.talkbackplus.view.AboutUsActivity", openedBy(list, 7));
    }

    /** The permission centre lists its rows; accessibility starts the enable guide, then the battery row the auto setup. */
    @Test
    public void permissionCentreStartsTheAccessibilityGuideAndTheBatterySetup() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ShadowEnvironment.addExternalDir("sdcard");
        server = new BackendServer(0, 60_000L, JsonParser.parseString("{\"accessibility_guide\":[\"" + Build.MODEL + "\"]}").getAsJsonObject(), null);
        server.start();
        server.pointSettings(app);
        PermissionActivity screen = Robolectric.buildActivity(PermissionActivity.class, open(menu(), 1)).setup().get();
        ShadowLooper.idleMainLooper();
        RecyclerView required = layout(screen.findViewById(R.id.required_permission_list));
        assertNotNull(TabItemsTest.find(layout(screen.findViewById(R.id.other_permission_list)), "相机"));
        TabItemsTest.tap(required, "无障碍权限");
        for (int i = 0; i < 100 && screen.permissionHelper.guideDialog == null; i++) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
        }
        assertTrue(screen.permissionHelper.guideDialog.isAttachedToWindow());

        // the user has switched the service on
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES,
                new ComponentName(app, AssistantService.class).flattenToString());
        TalkbackplusApplication tapp = (TalkbackplusApplication) app;
        AssistantService.parts = tapp.accComponent = new ApplicationImp(tapp);
        ReflectionHelpers.callInstanceMethod(Robolectric.setupService(AssistantService.class), "onServiceConnected");
        core = Robolectric.buildService(CoreService.class).create();
        tapp.mainComponent.onServiceConnected(new ComponentName(app, CoreService.class), core.get().onBind(new Intent()));
        TabItemsTest.tap(required, "电池优化");
        assertTrue(shadowOf(app).getBroadcastIntents().stream().anyMatch(b -> AutoBatteryManager.ACTION_AUTO_PERMISSION_BATTERY.equals(b.getAction())));
    }
}

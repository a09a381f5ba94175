package pcg.talkbackplus.setting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonParser;
import com.velsatro.db.model.CustomShortcut;
import com.velsatro.db.model.Robot;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;

import app.db.dao.RobotDao;
import app.service.AccountManager;
import com.velsatro.app.user.LoginActivity;
import app.resources.ResourceIds;
import app.service.ShortcutManager3;
import app.util.LocalConfigManager;
import backend.BackendServer;
import pcg.talkbackplus.setting.shortcut.CustomShortcutDetailActivity;
import pcg.talkbackplus.setting.tap.TapBlockSettingFragment;
import pcg.talkbackplus.view.AboutUsActivity;
import scanner.im.AiChatActivity;
import scanner.ui.LaunchManageActivity;
import scanner.ui.PocketManageActivity;

/** What the items of each main tab do, once the tab screen shows the tab. */
@RunWith(RobolectricTestRunner.class)
public class TabItemsTest {
    private BackendServer server;

    @Before
    public void setUp() throws Exception {
        ShadowEnvironment.addExternalDir("sdcard");
        // the dashboard's cards, as the backend serves them: two cards of one section
        server = new BackendServer(0, 60_000L, JsonParser.parseString("{\"skill_library\":{\"version\":97,\"content\":"
                + "[{\"key\":\"gesture\",\"name\":\"手势\",\"children\":[{\"key\":\"tap\",\"name\":\"拍打\",\"configs\":"
                + "[{\"type\":7,\"key\":\"preference_tap_tap_open\",\"text\":\"背部二拍打开\",\"control\":\"navigation\"},"
                + "{\"type\":8,\"key\":\"tap_filter\",\"text\":\"拍打过滤\"},{\"type\":8,\"key\":\"scanner_default_app\",\"text\":\"扫码默认应用\"}]},"
                + "{\"key\":\"pocket\",\"name\":\"口袋模式\",\"configs\":[{\"type\":10,\"key\":\"preference_pocket_down\","
                + "\"text\":\"进入口袋模式角度\"}]}]}]}}").getAsJsonObject(), null);
        server.start();
        server.pointSettings(RuntimeEnvironment.getApplication());
        LocalConfigManager.setPolicyAgreed(true);
    }

    @After
    public void tearDown() {
        AccountManager.clearSession();
        server.stop();
    }

    /** Opens the tab screen on the given tab and gives the tab's fragment. */
    private static Fragment openTab(java.util.function.Function<TabHostActivity, View> tab) {
        TabHostActivity tabs = Robolectric.buildActivity(TabHostActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        if (tab != null) tab.apply(tabs).performClick();
        ShadowLooper.idleMainLooper();
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
        return tabs.navHostFragment.getChildFragmentManager().getFragments().get(0);
    }

    /** Taps the row that shows the text, as the user does. */
    static Intent tap(View root, String text) {
        View view = find(root, text);
        assertNotNull(text, view);
        while (!view.hasOnClickListeners()) view = (View) view.getParent();
        view.performClick();
        ShadowLooper.idleMainLooper();
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    static View find(View view, String text) {
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) return view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** Opens the dashboard twice: the first open fetches the served cards, the second shows them. */
    private static Fragment openDashboard() throws InterruptedException {
        LocalConfigManager.putInt("sync_dashboard_preference_ver", 0); // not fetched yet, whatever an earlier test left
        LocalConfigManager.putInt("dashboard_preference_ver", 0);
        openTab(null);
        for (long end = System.currentTimeMillis() + 10_000; LocalConfigManager.getInt("dashboard_preference_ver", 0) != 97
                && System.currentTimeMillis() < end; ) Thread.sleep(20);
        return openTab(null);
    }

    @Test
    public void dashboardCardOpensTheLaunchPickerForItsGesture() throws Exception {
        Fragment dashboard = openDashboard();
        assertNotNull(find(dashboard.getView(), "进入口袋模式角度"));
        Intent picker = tap(dashboard.getView(), "背部二拍打开");
        assertEquals(LaunchManageActivity.class.getName(), picker.getComponent().getClassName());
        assertEquals("preference_tap_tap_open", picker.getStringExtra("page"));
    }

    @Test
    public void pocketCardShowsTheAnglePickedOnItsScreen() throws Exception {
        Fragment dashboard = openDashboard();
        assertNotNull(find(dashboard.getView(), "水平向下60°"));
        Intent open = tap(dashboard.getView(), "进入口袋模式角度");
        PocketManageActivity pocket = Robolectric.buildActivity(PocketManageActivity.class, open).setup().get();
        RecyclerView angles = pocket.findViewById(res.R.id.pocket_manage_recycle);
        angles.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        angles.layout(0, 0, 1080, 4000);
        tap(angles, "水平向下65°");
        shadowOf(dashboard.getActivity()).receiveResult(open, shadowOf(pocket).getResultCode(), shadowOf(pocket).getResultIntent());
        ShadowLooper.idleMainLooper();
        assertNotNull(find(dashboard.getView(), "水平向下65°"));
    }

    /** The scan preference page that a card's route opens, at the destination the card asks for. */
    private static Fragment pageOpenedBy(Intent intent) {
        ScanPreferenceActivity page = Robolectric.buildActivity(ScanPreferenceActivity.class, intent).setup().get();
        ShadowLooper.idleMainLooper();
        return page.getSupportFragmentManager().getPrimaryNavigationFragment().getChildFragmentManager().getPrimaryNavigationFragment();
    }

    @Test
    public void tapFilterAndScanAppCardsOpenTheirPages() throws Exception {
        Fragment dashboard = openDashboard();
        assertTrue(pageOpenedBy(tap(dashboard.getView(), "拍打过滤")) instanceof TapBlockSettingFragment);
        assertTrue(pageOpenedBy(tap(dashboard.getView(), "扫码默认应用")) instanceof ScanOpenSettingFragment);
    }

    @Test
    public void customShortcutRowOpensItsDetail() {
        CustomShortcut shortcut = new CustomShortcut();
        shortcut.alias = "打卡";
        shortcut.status = 2; // saved
        long id = new ShortcutManager3(RuntimeEnvironment.getApplication()).insertCustomShortcut(shortcut);
        CustomShortcut other = new CustomShortcut();
        other.alias = "下班";
        other.status = 2;
        new ShortcutManager3(RuntimeEnvironment.getApplication()).insertCustomShortcut(other);
        Fragment list = openTab(tabs -> tabs.customShortcutTab);
        assertNotNull(find(list.getView(), "下班")); // each row a line, not a screen
        Intent detail = tap(list.getView(), "打卡");
        assertEquals(CustomShortcutDetailActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals(id, detail.getLongExtra("id", 0));
    }

    @Test
    public void assistantRowOpensItsChat() {
        Robot robot = new Robot();
        robot.id = 41;
        robot.name = "写作助手";
        robot.status = 2; // online
        robot.type = 1;
        new RobotDao(RuntimeEnvironment.getApplication()).replaceRobot(robot);
        app.service.AccountManager.clearSession(); // signed out, whatever an earlier test left
        Fragment robots = openTab(tabs -> tabs.aiTab);
        // the list shows the category title first; the row is below it
        ((RecyclerView) robots.getView().findViewById(ResourceIds.btnServerList)).scrollToPosition(1);
        ShadowLooper.idleMainLooper();
        assertEquals(LoginActivity.class.getName(), tap(robots.getView(), "写作助手").getComponent().getClassName());

        LocalConfigManager.putString("uid", "u-41"); // signed in
        Intent chat = tap(robots.getView(), "写作助手");
        assertEquals(AiChatActivity.class.getName(), chat.getComponent().getClassName());
        assertEquals(41L, chat.getLongExtra("id", 0));
    }

    @Test
    public void meAboutRowOpensTheAboutScreen() {
        Fragment me = openTab(tabs -> tabs.meTab);
        assertEquals(AboutUsActivity.class.getName(), tap(me.getView(), "关于").getComponent().getClassName());
    }
}

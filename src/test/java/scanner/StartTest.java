package scanner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import org.robolectric.RuntimeEnvironment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;

import app.resources.ResourceIds;
import backend.BackendServer;
import app.util.LocalConfigManager;
import pcg.talkbackplus.TalkbackplusApplication;
import pcg.talkbackplus.setting.TabHostActivity;

/** The start, through the manifest's Application: intro on a fresh install, then the tab screen. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
    private BackendServer server;

    /** The device's shared storage, and the backend stand-in that the settings point at. */
    @Before
    public void setUp() throws Exception {
        ShadowEnvironment.addExternalDir("sdcard");
        server = new BackendServer(0, 60_000L, null, null);
        server.start();
        server.pointSettings(RuntimeEnvironment.getApplication());
    }

    @After
    public void tearDown() {
        server.stop();
    }

    static Intent nextStarted() {
        ShadowLooper.idleMainLooper();
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    @Test
    public void freshInstallShowsIntro() {
        assertTrue(RuntimeEnvironment.getApplication() instanceof TalkbackplusApplication);
        LocalConfigManager.putBoolean2("introduce_finish", false); // fresh, whatever an earlier test left
        Robolectric.buildActivity(LauncherActivity.class).setup();
        assertEquals(IntroduceActivity.class.getName(), nextStarted().getComponent().getClassName());
    }

    @Test
    public void agreeingOpensTabScreenWithItsTabs() {
        IntroduceActivity intro = Robolectric.buildActivity(IntroduceActivity.class).setup().get();
        intro.findViewById(ResourceIds.agreeButton).performClick();
        Intent next = nextStarted();
        assertEquals(TabHostActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(LocalConfigManager.isPolicyAgreed());

        TabHostActivity tabs = Robolectric.buildActivity(TabHostActivity.class, next).setup().get();
        ShadowLooper.idleMainLooper();
        assertEquals(ResourceIds.navigation_dashboard, tabs.navController.getCurrentDestination().getId());
        assertTrue(tabs.skillTab.isSelected());
        tabs.aiTab.performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(ResourceIds.navigation_ai, tabs.navController.getCurrentDestination().getId());
    }

    @Test
    public void secondStartGoesToTabScreen() {
        LocalConfigManager.setPolicyAgreed(true);
        LocalConfigManager.putBoolean2("introduce_finish", true);
        LocalConfigManager.putBoolean2("need_fingerprint_setting", false);
        Robolectric.buildActivity(LauncherActivity.class).setup();
        assertEquals(TabHostActivity.class.getName(), nextStarted().getComponent().getClassName());
    }
}

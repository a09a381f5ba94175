package app.accessibility3;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.provider.Settings;

import com.velsatro.model.ActionKey;
import com.velsatro.rpa.activity.ProxyActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.util.ReflectionHelpers;

import app.util.RomInfo;
import pcg.talkbackplus.AssistantService;

/** Action key type 11 opens an installed app through the service; on a ROM that blocks background starts, by way of ProxyActivity. */
@RunWith(RobolectricTestRunner.class)
public class LaunchManagerTest {
    private AssistantService service;

    @After
    public void reset() {
        ReflectionHelpers.setStaticField(RomInfo.class, "name", null);
        if (service != null) service.onDestroy();
    }

    private static ComponentName installTarget(Application app) {
        ComponentName target = new ComponentName("com.example.target", "com.example.target.Main");
        ShadowPackageManager pm = shadowOf(app.getPackageManager());
        PackageInfo info = new PackageInfo();
        info.packageName = target.getPackageName();
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = target.getPackageName();
        pm.installPackage(info);
        pm.addActivityIfNotPresent(target);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        pm.addIntentFilterForActivity(target, launcher);
        ReflectionHelpers.setStaticField(RomInfo.class, "name", RomInfo.VIVO);
        return target;
    }

    @Test
    public void openAppKeyStartsTheAppThroughTheProxy() {
        Application app = RuntimeEnvironment.getApplication();
        ComponentName target = installTarget(app);
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES,
                new ComponentName(app, AssistantService.class).flattenToString());
        service = Robolectric.setupService(AssistantService.class);
        ReflectionHelpers.callInstanceMethod(service, "onServiceConnected");

        new LaunchManager(app).handleShortcut(app, null, ActionKey.parse("11,com.example.target"), null, null);
        ShadowLooper.idleMainLooper();
        Intent proxy = shadowOf(app).getNextStartedActivity();
        assertEquals(ProxyActivity.class.getName(), proxy.getComponent().getClassName());

        ProxyActivity activity = Robolectric.buildActivity(ProxyActivity.class, proxy).create().get();
        Intent launched = shadowOf(activity).getNextStartedActivity();
        assertEquals(target, launched.getComponent());
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, launched.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK);
    }

    /** Without the service the app's own context starts the proxy, so it goes in a new task. */
    @Test
    public void withoutTheServiceTheProxyStartsInANewTask() {
        Application app = RuntimeEnvironment.getApplication();
        installTarget(app);
        new LaunchManager(app).handleShortcut(app, null, ActionKey.parse("11,com.example.target"), null, null);
        ShadowLooper.idleMainLooper();
        Intent proxy = shadowOf(app).getNextStartedActivity();
        assertEquals(ProxyActivity.class.getName(), proxy.getComponent().getClassName());
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, proxy.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK);
    }
}

package app.skill;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.os.Parcel;
import android.provider.Settings;

import com.velsatro.db.model.ClipboardRule;
import com.velsatro.db.model.CustomShortcut;
import com.velsatro.db.model.Directive;
import com.velsatro.db.model.Distribute;
import com.velsatro.db.model.DistributeShortcut;
import com.velsatro.db.model.MatchAction;
import com.velsatro.db.model.MyselfPic;
import com.velsatro.db.model.UserDirective;
import com.velsatro.model.ServiceInfo2;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import app.api.ApiClient;
import app.db.dao.MyselfPicDao;
import app.entry.Entry;
import app.service.AccountManager;
import app.service.ShortcutManager3;
import app.util.LocalConfigManager;
import backend.BackendServer;
import pcg.talkbackplus.AssistantService;
import pcg.talkbackplus.skill.CopyJumpSkill;
import pcg.talkbackplus.view.ZoomImageActivity;

/** Each skill type, built by SkillFactory as the directive results build it, and performed. */
@RunWith(RobolectricTestRunner.class)
public class SkillFactoryTest {
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        SkillFactory.instance = null;
    }

    @After
    public void tearDown() {
        SkillFactory.instance = null;
    }

    private Intent perform(AtomicService skill) {
        ((DisplayInfo) skill).perform(app, null);
        ShadowLooper.idleMainLooper();
        return shadowOf(app).getNextStartedActivity();
    }

    private static ServiceInfo2 info(int type, String id) {
        return new ServiceInfo2().setServiceType(type).setServiceId(id);
    }

    /** An installed app with a launcher activity. */
    private void install(String packageName) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        shadowOf(app.getPackageManager()).installPackage(info);
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(packageName);
        ResolveInfo resolve = new ResolveInfo();
        resolve.activityInfo = new ActivityInfo();
        resolve.activityInfo.packageName = packageName;
        resolve.activityInfo.name = packageName + ".Main";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(main, resolve);
    }

    @Test
    public void customShortcutRunsTheStoredShortcut() {
        CustomShortcut shortcut = new CustomShortcut();
        shortcut.alias = "打开页面";
        shortcut.shortcut_type = 1;
        shortcut.shortcut_data = "demo://page/7";
        long id = new ShortcutManager3(app).insertCustomShortcut(shortcut);
        Intent started = perform(SkillFactory.getInstance().createSkillById(7, "" + id));
        assertEquals("demo://page/7", started.getDataString());
    }

    /** A signed-in user's run of a published shortcut: one execution on its market record, one use counted. */
    @Test
    public void customShortcutRunIsReportedOnceAndCounted() throws Exception {
        BackendServer server = new BackendServer(0, 60_000L, null, null);
        server.start();
        try {
            server.pointSettings(app);
            ApiClient api = ApiClient.getInstance();
            api.fetchScannerCheckNo("13800000071").join();
            String uid = api.loginPhone("13800000071", server.lastCheckNo("13800000071"), "d").join().getUuid();
            LocalConfigManager.putString("uid", uid);
            File data = File.createTempFile("process", ".dat");
            Files.write(data.toPath(), new byte[]{1});
            Map<String, Object> params = new HashMap<>();
            params.put("name", "打开页面");
            params.put("publicType", 1);
            params.put("file", data);
            CustomShortcut shortcut = new CustomShortcut();
            shortcut.alias = "打开页面";
            shortcut.shortcut_type = 1;
            shortcut.shortcut_data = "demo://page/7";
            shortcut.process_id = Long.parseLong(api.postMultipart("/market/publish", params, null).get().body().string());
            long id = new ShortcutManager3(app).insertCustomShortcut(shortcut);
            perform(SkillFactory.getInstance().createSkillById(7, "" + id));
            for (int i = 0; i < 100 && !(api.fetchSkillUseInfo().join().has("7_" + id)
                    && api.fetchUserData(Long.parseLong(uid), 1).join().getRunCount() > 0); i++) {
                Thread.sleep(50);
            }
            assertEquals("1 1", api.fetchSkillUseInfo().join().get("7_" + id) + " "
                    + api.fetchUserData(Long.parseLong(uid), 1).join().getRunCount());
        } finally {
            AccountManager.clearSession();
            server.stop();
        }
    }

    @Test
    public void menuShortcutSearchesTheWebForTheQuery() {
        ServiceInfo2 info = info(1, "-1");
        info.getExtras().putInt("category", 9);
        info.getExtras().putString("search_content", "shoes");
        Intent started = perform(SkillFactory.getInstance().createSkillFromInfo(info));
        assertEquals("https://www.baidu.com/s?wd=shoes", started.getDataString());
    }

    @Test
    public void appSkillPlaysTheDistributedShortcut() {
        DistributeShortcut shortcut = new DistributeShortcut();
        shortcut.distribute_id = 5;
        shortcut.shortcut_id = 51;
        shortcut.shortcut_type = 1;
        shortcut.shortcut_data = "demo://coupon";
        shortcut.package_name = "com.example.shop";
        install("com.example.shop");
        Distribute distribute = new Distribute();
        distribute.id = 5;
        distribute.name = "coupons";
        distribute.shortcut_list = Collections.singletonList(shortcut);
        AtomicService skill = SkillFactory.getInstance().createSkillById(4, "5");
        SkillFactory.getInstance().getStore().saveDistributes(Collections.singletonList(distribute));
        assertEquals("demo://coupon", perform(skill).getDataString());
    }

    @Test
    public void openAppLaunchesTheInstalledApp() {
        install("com.example.notes");
        Intent started = perform(SkillFactory.getInstance().createSkillById(11, "com.example.notes"));
        assertEquals(new ComponentName("com.example.notes", "com.example.notes.Main"), started.getComponent());
    }

    @Test
    public void myPictureOpensTheSavedPicture() {
        MyselfPic pic = new MyselfPic();
        pic.name = "ticket";
        pic.pic = "/sdcard/ticket.png";
        long id = new MyselfPicDao(app).insert(pic);
        Intent started = perform(SkillFactory.getInstance().createSkillById(8, "" + id));
        assertEquals(ZoomImageActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("" + id, started.getStringExtra("id"));
    }

    /** Tools run from the directive overlay, inside the running accessibility service. */
    @Test
    public void toolsOpenTheCalculatorFromItsSchema() throws Exception {
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES,
                new ComponentName(app, AssistantService.class).flattenToString());
        AssistantService service = Robolectric.setupService(AssistantService.class);
        Method connected = AssistantService.class.getDeclaredMethod("onServiceConnected"); // the system's call
        connected.setAccessible(true);
        connected.invoke(service);
        ServiceInfo2 info = info(15, "1");
        info.getExtras().putString("schema", "calc://open");
        Intent started = perform(SkillFactory.getInstance().createSkillFromInfo(info));
        service.onDestroy();
        assertEquals("calc://open", started.getDataString());
    }

    @Test
    public void directiveRunsTheSkillItIsBoundTo() {
        install("com.example.maps");
        UserDirective bound = new UserDirective();
        bound.key = "k1";
        bound.service_type = 11;
        bound.service_id = "com.example.maps";
        Directive directive = new Directive();
        directive.directive = "打开地图";
        directive.user_directive_key = "k1";
        directive.setUserDirective(bound);
        Intent started = perform(SkillFactory.getInstance().createDirectiveSkill(directive));
        assertEquals("com.example.maps", started.getComponent().getPackageName());
    }

    /** A copy-jump skill handed on in an intent, as the directive overlay hands on its skill. */
    @Test
    public void copyJumpSkillKeepsItsRuleInAnIntent() {
        ClipboardRule rule = new ClipboardRule();
        rule.id = 3;
        rule.info = "快递单号";
        MatchAction action = new MatchAction();
        action.name = "查快递";
        Intent intent = new Intent().putExtra("service",
                new CopyJumpSkill((Entry) null).setClipboardRule(rule).setMatchAction(action).setSource("SF123"));
        Parcel parcel = Parcel.obtain();
        intent.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        Intent received = Intent.CREATOR.createFromParcel(parcel);
        parcel.recycle();
        received.setExtrasClassLoader(CopyJumpSkill.class.getClassLoader());
        CopyJumpSkill skill = received.getParcelableExtra("service");
        assertEquals("3 快递单号 查快递 SF123", skill.getServiceId() + " " + skill.getServiceName() + " "
                + skill.getMatchAction().name + " " + skill.getSource());
    }
}

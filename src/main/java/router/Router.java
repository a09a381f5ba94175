package router;

import com.alibaba.android.arouter.core.LogisticsCenter;
import com.alibaba.android.arouter.facade.enums.RouteType;
import com.alibaba.android.arouter.facade.model.RouteMeta;
import com.alibaba.android.arouter.launcher.ARouter;
import com.alibaba.android.arouter.routes.ARouter$$Group$$arouter;

import com.velsatro.app.router.LoginInterceptor;

import java.lang.reflect.Field;
import java.util.Map;

import pcg.talkbackplus.TalkbackplusApplication;

/**
 * The app's router: ARouter, with the app's @Route and @Interceptor tables and ARouter's own services registered
 * before its first use (no build plugin registers them here).
 */
public class Router {
    /** Each @Route path of the app, the activity that declares it and the @Route's extras where it gives one. */
    public static final String[][] ROUTES = {
            {"/about/policy", "pcg.talkbackplus.view.PrivacyPolicyActivity"},
            {"/activity/alarm", "scanner.ui.AlarmTriggerActivity"},
            {"/chat/suggest_setting", "chat.SuggestSetting"},
            {"/directive/sidebar_setting", "pcg.talkbackplus.directive.setting.DirectiveSidebarSetting"},
            {"/helper/report", "com.velsatro.app.ReportActivity"},
            {"/im/chat", "scanner.im.AiChatActivity"},
            {"/im/robot_create", "scanner.im.RobotCreateActivity"},
            {"/introduce/first", "scanner.IntroduceActivity"},
            {"/main/tab", "pcg.talkbackplus.setting.TabHostActivity"},
            {"/market/report", "pcg.talkbackplus.shortcut.market.MarketReportActivity"},
            {"/market/shortcutDetail", "pcg.talkbackplus.shortcut.market.MarketShortcutDetailActivity"},
            {"/market/shortcutPush", "pcg.talkbackplus.shortcut.market.MarketShortcutPushActivity"},
            {"/market/shortcutSubmit", "pcg.talkbackplus.shortcut.market.MarketSubmitActivity"},
            {"/scanner/main", "scanner.ui.ScannerMainActivity"},
            {"/setting/context_lib_debug", "pcg.talkbackplus.skill.contextlib.ContextLibDebugPreferenceActivity"},
            {"/setting/custom_shortcut", "pcg.talkbackplus.setting.shortcut.CustomShortcutActivity"},
            {"/setting/display_code", "scanner.ui.DisplayCodeManagerActivity"},
            {"/setting/fingerprint", "scanner.ui.FingerprintSettingActivity"},
            {"/setting/launch_manage", "scanner.ui.LaunchManageActivity"},
            {"/setting/main", "pcg.talkbackplus.setting.SettingActivity"},
            {"/setting/permission", "pcg.talkbackplus.setting.PermissionActivity"},
            {"/setting/pocket_activity", "scanner.ui.PocketManageActivity"},
            {"/setting/scan_preference", "pcg.talkbackplus.setting.ScanPreferenceActivity"},
            {"/setting/tapGuide", "pcg.talkbackplus.guide.TapGuideActivity"},
            {"/user/center", "com.velsatro.app.user.UserCenterActivity", "1"},
            {"/user/login", "com.velsatro.app.user.LoginActivity"},
            {"/user/setPhone", "com.velsatro.app.user.UpdatePhoneActivity"},
    };

    public static volatile boolean ready;

    public static ARouter getInstance() {
        if (!ready) init();
        return ARouter.getInstance();
    }

    public static synchronized void init() {
        if (ready) return;
        try {
            LogisticsCenter.addRouteGroupDynamic("arouter", new ARouter$$Group$$arouter());
            LogisticsCenter.addRouteGroupDynamic("app", atlas -> {
                for (String[] route : ROUTES) {
                    try {
                        String group = route[0].substring(1, route[0].indexOf('/', 1));
                        atlas.put(route[0], RouteMeta.build(RouteType.ACTIVITY, Class.forName(route[1]),
                                route[0], group, -1, route.length > 2 ? Integer.parseInt(route[2]) : Integer.MIN_VALUE));
                    } catch (ClassNotFoundException ignored) {
                        // a screen that is not in this build has no route
                    }
                }
            });
            // the @Interceptor table, into the index that ARouter's generated IInterceptorGroup feeds (package-private)
            Field interceptors = Class.forName("com.alibaba.android.arouter.core.Warehouse").getDeclaredField("interceptorsIndex");
            interceptors.setAccessible(true);
            ((Map<Integer, Class<?>>) interceptors.get(null)).put(128, LoginInterceptor.class);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        ARouter.init(TalkbackplusApplication.getInstance());
        ready = true;
    }
}

package scanner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityEvent;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;

import com.velsatro.db.model.CustomShortcut;
import com.velsatro.model.ActionKey;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Method;

import app.core.ApplicationImp;
import app.resources.ResourceIds;
import app.service.GestureConfigService;
import app.service.ShortcutManager3;
import app.util.LocalConfigManager;
import pcg.talkbackplus.AssistantService;
import pcg.talkbackplus.CoreService;
import pcg.talkbackplus.TalkbackplusApplication;
import pcg.talkbackplus.framework.ComponentManager;
import pcg.talkbackplus.guide.TapGuideActivity;
import pcg.talkbackplus.setting.TabHostActivity;
import scanner.ui.FingerprintSettingActivity;
import scanner.ui.LaunchManageActivity;
import tap.TapResultHandler;

/** The first-run steps after the intro: binding the fingerprint to an action, and back-tap training. */
@RunWith(RobolectricTestRunner.class)
public class OnboardingTest {

    @After
    public void tearDown() {
        new GestureConfigService(RuntimeEnvironment.getApplication()).setFingerprintConfig(null);
    }

    private static boolean shows(View view, String text) {
        if (view instanceof TextView) return text.contentEquals(((TextView) view).getText());
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            if (shows(((ViewGroup) view).getChildAt(i), text)) return true;
        }
        return false;
    }

    private static void tapRow(FragmentManager pages, String text) {
        RecyclerView list = pages.getPrimaryNavigationFragment().getView().findViewById(ResourceIds.recycler_view);
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        for (int i = 0; i < list.getChildCount(); i++) {
            if (shows(list.getChildAt(i), text)) list.getChildAt(i).performClick();
        }
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void fingerprintIsBoundToThePickedActionThenTabsFollow() {
        FingerprintSettingActivity screen = Robolectric.buildActivity(FingerprintSettingActivity.class).setup().get();
        screen.findViewById(ResourceIds.launch_action_text).performClick();
        ShadowLooper.idleMainLooper();
        ShadowActivity.IntentForResult picker = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(LaunchManageActivity.class.getName(), picker.intent.getComponent().getClassName());
        assertEquals("preference_fingerprint_open", picker.intent.getStringExtra("page"));

        // in the picker the user taps "my shortcuts" on the start list, then the shortcut's row there; the picker
        // ends with it as its result
        CustomShortcut shortcut = new CustomShortcut();
        shortcut.alias = "指纹打卡";
        shortcut.status = 2;
        long id = new ShortcutManager3(RuntimeEnvironment.getApplication()).insertCustomShortcut(shortcut);
        LaunchManageActivity page = Robolectric.buildActivity(LaunchManageActivity.class, picker.intent).setup().get();
        FragmentManager pages = page.getSupportFragmentManager().getPrimaryNavigationFragment().getChildFragmentManager();
        tapRow(pages, "我的流程");
        tapRow(pages, "指纹打卡"); // its row, among any an earlier test stored
        Intent picked = shadowOf(page).getResultIntent();
        shadowOf(screen).receiveResult(picker.intent, shadowOf(page).getResultCode(), picked);
        ActionKey bound = new GestureConfigService(RuntimeEnvironment.getApplication()).getFingerprintConfig();
        assertEquals(7, bound.getActionType());
        assertEquals(id, bound.getLongActionId());

        screen.findViewById(ResourceIds.next_button).performClick();
        ShadowLooper.idleMainLooper();
        assertFalse(LocalConfigManager.getBoolean2("need_fingerprint_setting", true));
        assertEquals(TabHostActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void threeBackTapsFinishTrainingAndOpenTabs() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        TalkbackplusApplication tapp = (TalkbackplusApplication) app;
        LocalConfigManager.setPolicyAgreed(true);
        LocalConfigManager.putBoolean2("need_train", true);
        // the ":acc" side (its component, the accessibility service) and CoreService, which the main process binds
        tapp.accComponent = new ApplicationImp(tapp);
        AssistantService.parts = null;
        AssistantService service = Robolectric.setupService(AssistantService.class);
        Method connected = AssistantService.class.getDeclaredMethod("onServiceConnected");
        connected.setAccessible(true);
        connected.invoke(service);
        ServiceController<CoreService> core = Robolectric.buildService(CoreService.class).create();
        tapp.mainComponent.onServiceConnected(new ComponentName(app, CoreService.class), core.get().onBind(new Intent()));

        ActivityController<TapGuideActivity> controller = Robolectric.buildActivity(TapGuideActivity.class,
                new Intent(app, TapGuideActivity.class).putExtra("introduce", true)).setup();
        AccessibilityEvent shown = AccessibilityEvent.obtain(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED);
        shown.setPackageName(app.getPackageName());
        shown.setClassName(TapGuideActivity.class.getName());
        service.onAccessibilityEvent(shown);
        for (int i = 0; i < TapGuideActivity.TAPS_TO_TRAIN; i++) {
            new TapResultHandler(app).handleTap("action.taptap.action", false); // as TapController hands a back tap on
        }
        ShadowLooper.idleMainLooper();
        assertFalse(LocalConfigManager.getBoolean2("need_train", true));
        assertEquals(TabHostActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        controller.destroy();
        ComponentManager.finishAllOverlays(); // a tab screen an earlier test left resumed opens its quick panel on a tap
        ShadowLooper.idleMainLooper();
        tapp.mainComponent.onServiceDisconnected(null);
        core.destroy();
        service.onDestroy();
        tapp.accComponent = null;
    }
}

package scanner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Bundle;

import com.velsatro.model.ActionKey;

import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

import app.resources.ResourceIds;
import app.service.GestureConfigService;
import app.util.LocalConfigManager;
import event.Event;
import pcg.talkbackplus.guide.TapGuideActivity;
import pcg.talkbackplus.setting.TabHostActivity;
import scanner.ui.FingerprintSettingActivity;
import scanner.ui.LaunchManageActivity;

/** The first-run steps after the intro: binding the fingerprint to an action, and back-tap training. */
@RunWith(RobolectricTestRunner.class)
public class OnboardingTest {

    @After
    public void tearDown() {
        new GestureConfigService(RuntimeEnvironment.getApplication()).setFingerprintConfig(null);
    }

    @Test
    public void fingerprintIsBoundToThePickedActionThenTabsFollow() {
        FingerprintSettingActivity screen = Robolectric.buildActivity(FingerprintSettingActivity.class).setup().get();
        screen.findViewById(ResourceIds.launch_action_text).performClick();
        ShadowLooper.idleMainLooper();
        ShadowActivity.IntentForResult picker = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(LaunchManageActivity.class.getName(), picker.intent.getComponent().getClassName());
        assertEquals("preference_fingerprint_open", picker.intent.getStringExtra("page"));

        shadowOf(screen).receiveResult(picker.intent, Activity.RESULT_OK,
                new Intent().putExtra("launch_action_type", 3).putExtra("launch_action_id", 12));
        ActionKey bound = new GestureConfigService(RuntimeEnvironment.getApplication()).getFingerprintConfig();
        assertEquals(3, bound.getActionType());
        assertEquals(12, bound.getIntActionId());

        screen.findViewById(ResourceIds.next_button).performClick();
        ShadowLooper.idleMainLooper();
        assertFalse(LocalConfigManager.getBoolean2("need_fingerprint_setting", true));
        assertEquals(TabHostActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void threeBackTapsFinishTrainingAndOpenTabs() {
        Application app = RuntimeEnvironment.getApplication();
        LocalConfigManager.putBoolean2("need_train", true);
        ActivityController<TapGuideActivity> controller = Robolectric.buildActivity(TapGuideActivity.class,
                new Intent(app, TapGuideActivity.class).putExtra("introduce", true)).setup();
        for (int i = 0; i < TapGuideActivity.TAPS_TO_TRAIN; i++) {
            EventBus.getDefault().post(new Event<Bundle>("MESSAGE_ON_TAP_TAP"));
        }
        ShadowLooper.idleMainLooper();
        assertFalse(LocalConfigManager.getBoolean2("need_train", true));
        assertEquals(TabHostActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        controller.destroy();
    }
}

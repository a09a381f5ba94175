package pcg.talkbackplus.shortcut.record;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accessibilityservice.AccessibilityService;
import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Rect;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.EditText;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.util.Collections;

import app.core.ApplicationImp;
import app.resources.ResourceIds;
import app.service.AccountManager;
import app.service.ShortcutManager3;
import app.shortcut.ShortcutRunnerTest;
import app.util.LocalConfigManager;
import backend.BackendServer;
import com.velsatro.db.model.CustomShortcut;
import com.velsatro.widget.DialogOverlay;
import nfc.shortcut.AutoRecordPermission;
import pcg.talkbackplus.AssistantService;
import pcg.talkbackplus.CoreService;
import pcg.talkbackplus.TalkbackplusApplication;
import pcg.talkbackplus.framework.ComponentManager;
import pcg.talkbackplus.setting.TabHostActivity;
import pcg.talkbackplus.setting.shortcut.CustomShortcutActivityTest;
import pcg.talkbackplus.setting.shortcut.CustomShortcutFragment;
import pcg.talkbackplus.setting.shortcut.MergeSwipeDialog;
import pcg.talkbackplus.view.ScreenCaptureActivity;

/** Recording a shortcut from the custom-shortcut tab: a swipe and a tap in an app are recorded, the merge dialog drops the
 *  swipe, the named recording is listed and replays. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShortcutRunnerTest.ShadowConnectedService.class)
public class RecordShortcutTest {
    private BackendServer server;
    private ServiceController<CoreService> core;
    private AssistantService service;

    @After
    public void tearDown() {
        AccountManager.clearSession();
        ComponentManager.finishAllOverlays();
        if (core != null) core.destroy();
        AssistantService.parts = null;
        ((TalkbackplusApplication) RuntimeEnvironment.getApplication()).accComponent = null;
        ShadowLooper.idleMainLooper();
        server.stop();
    }

    private static void idle(long ms) {
        ShadowLooper.idleMainLooper(ms, java.util.concurrent.TimeUnit.MILLISECONDS);
    }

    /** Opens the tab screen as the intent asks and gives the custom-shortcut tab's fragment. */
    private static CustomShortcutFragment customShortcutTab(Intent intent) {
        TabHostActivity tabs = Robolectric.buildActivity(TabHostActivity.class, intent).setup().get();
        idle(0);
        return (CustomShortcutFragment) tabs.navHostFragment.getChildFragmentManager().getFragments().get(0);
    }

    @Test
    public void aRecordedSwipeAndTapAreMergedListedAndReplayed() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ShadowEnvironment.addExternalDir("sdcard");
        server = new BackendServer(0, 60_000L, null, null);
        server.start();
        server.pointSettings(app);
        LocalConfigManager.setPolicyAgreed(true);
        LocalConfigManager.putString("uid", "u-13"); // signed in
        LocalConfigManager.putBoolean(AutoRecordPermission.KEY_ASKED, false); // a first recording
        ComponentManager.overlayStack.clear();
        ComponentManager.currentReference = null;
        // the accessibility service running, and the main process bound to it
        TalkbackplusApplication tapp = (TalkbackplusApplication) app;
        tapp.accComponent = new ApplicationImp(tapp);
        AssistantService.parts = tapp.accComponent;
        service = Robolectric.setupService(AssistantService.class);
        ReflectionHelpers.callInstanceMethod(service, "onServiceConnected");
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES,
                new ComponentName(app, AssistantService.class).flattenToString());
        core = Robolectric.buildService(CoreService.class).create();
        tapp.mainComponent.onServiceConnected(new ComponentName(app, CoreService.class), core.get().onBind(new Intent()));
        // an installed app, whose window shows a button
        ComponentName notes = new ComponentName("com.example.notes", "com.example.notes.Main");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(notes);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(notes, launcher);
        AccessibilityNodeInfo root = AccessibilityNodeInfo.obtain();
        root.setPackageName(notes.getPackageName());
        root.setBoundsInScreen(new Rect(0, 0, 400, 800));
        AccessibilityNodeInfo send = AccessibilityNodeInfo.obtain();
        send.setPackageName(notes.getPackageName());
        send.setClassName("android.widget.Button");
        send.setText("Send");
        send.setBoundsInScreen(new Rect(0, 0, 200, 100));
        send.setVisibleToUser(true);
        send.setEnabled(true);
        send.setClickable(true);
        shadowOf(root).addChild(send);
        root.setSealed(true); // as the system hands nodes to the service
        send.setSealed(true);
        shadowOf(service).setRootInActiveWindow(root);

        // the record button, the capture screen and the system's grant
        CustomShortcutFragment tab = customShortcutTab(new Intent().putExtra("destination", ResourceIds.navigation_custom_shortcut));
        tab.binding.firstContainer.performClick();
        idle(0);
        ShadowActivity.IntentForResult ask = shadowOf(tab.getActivity()).getNextStartedActivityForResult();
        ScreenCaptureActivity screen = Robolectric.buildActivity(ScreenCaptureActivity.class, ask.intent).setup().get();
        ShadowActivity.IntentForResult dialog = shadowOf(screen).getNextStartedActivityForResult();
        shadowOf(screen).receiveResult(dialog.intent, Activity.RESULT_OK, ScreenCaptureImplTest.projectionGrant());
        shadowOf(tab.getActivity()).receiveResult(ask.intent, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
        idle(0);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle(100);
        assertTrue(ComponentManager.getCurrentOverlay() instanceof RecordOverlay);
        RecordOverlay overlay = (RecordOverlay) ComponentManager.getCurrentOverlay();

        // the app comes to the front, and the user taps its button
        AccessibilityEvent opened = AccessibilityEvent.obtain(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED);
        opened.setPackageName(notes.getPackageName());
        opened.setClassName(notes.getClassName());
        service.onAccessibilityEvent(opened);
        idle(300);
        // first the user swipes up the page, then taps the button
        View screenArea = overlay.getDecor().findViewById(ResourceIds.options_row);
        long down = SystemClock.uptimeMillis();
        for (int i = 0; i < 4; i++) {
            screenArea.dispatchTouchEvent(MotionEvent.obtain(down, down + i * 20, i == 0 ? MotionEvent.ACTION_DOWN
                    : i == 3 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE, 100, 700 - i * 150, 0));
        }
        idle(1000);
        down = SystemClock.uptimeMillis();
        screenArea.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 100, 50, 0));
        screenArea.dispatchTouchEvent(MotionEvent.obtain(down, down + 50, MotionEvent.ACTION_UP, 100, 50, 0));
        idle(1000);
        assertEquals(3, overlay.getRecordTask().getStepCount());

        // the merge dialog lists the swipe; its confirm drops it and the tap scrolls to its button itself
        DialogOverlay merge = DialogOverlay.overlays.get(DialogOverlay.overlays.size() - 1).get();
        assertTrue(merge instanceof MergeSwipeDialog);
        assertNotNull(CustomShortcutActivityTest.findText(merge, "2 屏幕滑动"));
        merge.subtitleView.performClick();
        idle(1000);

        // stop: the tab screen asks for the recording's name
        overlay.getDecor().findViewById(ResourceIds.left_icon).performClick();
        idle(0);
        Intent finished = shadowOf(app).getNextStartedActivity();
        CustomShortcut saved = new ShortcutManager3(app).getCustomShortcut(finished.getLongExtra("create_custom_shortcut_id", 0));
        assertEquals(2, saved.step_count); // the app's start and the tap, without the swipe
        assertTrue(saved.shortcut_data, saved.shortcut_data.contains("\"need_scroll\":true"));
        CustomShortcutFragment finish = customShortcutTab(finished);
        ShadowAlertDialog named = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
        ((EditText) named.getView()).setText("发消息");
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(0);
        View row = CustomShortcutActivityTest.findText(finish.getView(), "发消息");
        assertNotNull(row);

        // the row's run button replays it: the button is clicked again
        while (!row.hasOnClickListeners()) row = (View) row.getParent();
        // Robolectric's screenshots can't be wrapped as bitmaps; the step logs go without one
        shadowOf(service).setTakeScreenshotErrorCode(AccessibilityService.ERROR_TAKE_SCREENSHOT_INTERNAL_ERROR);
        row.findViewById(ResourceIds.shortcutThirdImage).performClick();
        for (long end = System.currentTimeMillis() + 60000; shadowOf(send).getPerformedActions().isEmpty()
                && System.currentTimeMillis() < end; Thread.sleep(20)) {
            idle(50);
        }
        assertEquals(Collections.singletonList(AccessibilityNodeInfo.ACTION_CLICK), shadowOf(send).getPerformedActions());
    }
}

package pcg.talkbackplus.setting.shortcut;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accessibilityservice.AccessibilityService;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Looper;
import android.provider.Settings;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.TextView;

import com.google.android.accessibility.talkback.databinding.OverlayShortcutDebugBinding;
import com.velsatro.db.model.CustomShortcut;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

import app.core.ApplicationImp;
import app.shortcut.ShortcutRunnerTest;
import app.resources.ResourceIds;
import app.service.ShortcutManager3;
import app.util.LocalConfigManager;
import pcg.talkbackplus.AssistantService;
import pcg.talkbackplus.CoreService;
import pcg.talkbackplus.TalkbackplusApplication;
import pcg.talkbackplus.framework.ComponentManager;
import pcg.talkbackplus.shortcut.ShortcutExecuteOverlay;
import pcg.talkbackplus.view.cropviewlibrary.view.PointColorView;

/** The detail page of one of my shortcuts, opened as the list opens it: shows it, runs it and debugs it. */
@RunWith(RobolectricTestRunner.class)
public class CustomShortcutDetailTest {
    private AssistantService service;

    @After
    public void tearDown() {
        if (service != null) service.onUnbind(new Intent());
        AssistantService.parts = null;
        ((TalkbackplusApplication) RuntimeEnvironment.getApplication()).accComponent = null;
        ComponentManager.finishAllOverlays();
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void detailShowsTheShortcutAndRunsIt() {
        Application app = RuntimeEnvironment.getApplication();
        CustomShortcut shortcut = new CustomShortcut();
        shortcut.alias = "打开订单";
        // a recorded graph of one step, which opens a page by its link
        shortcut.shortcut_type = 512;
        shortcut.shortcut_data = "{\"type\":512,\"graph\":[{\"index\":0,\"dataId\":1}],"
                + "\"pageRecordList\":[{\"_id\":1,\"shortcutType\":1,\"schema\":\"demo://orders\"}]}";
        shortcut.step_count = 1;
        long id = new ShortcutManager3(app).insertCustomShortcut(shortcut);

        CustomShortcutDetailFragment detail = openDetail(id);
        assertEquals("打开订单", detail.binding.titleText.getText().toString());
        assertEquals("共1个步骤", detail.binding.stepCountText.getText().toString());
        assertEquals(2, detail.binding.stepList.getAdapter().getItemCount()); // the step and the end

        detail.binding.runButton.performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("demo://orders", shadowOf(app).getNextStartedActivity().getDataString());
    }

    /** The detail page of a created shortcut, as the custom-shortcut tab opens it. */
    private static CustomShortcutDetailFragment openDetail(long id) {
        Intent open = new Intent(RuntimeEnvironment.getApplication(), CustomShortcutDetailActivity.class).putExtra("id", id)
                .putExtra("tab_id", ResourceIds.TAB_CREATED);
        CustomShortcutDetailActivity page = Robolectric.buildActivity(CustomShortcutDetailActivity.class, open).setup().get();
        ShadowLooper.idleMainLooper();
        return (CustomShortcutDetailFragment) page.getSupportFragmentManager()
                .getPrimaryNavigationFragment().getChildFragmentManager().getPrimaryNavigationFragment();
    }

    /** A recorded click on the window's node that shows exactly this text. */
    private static String click(int id, String text) {
        return "{\"_id\":" + id + ",\"shortcutType\":3,\"action\":1,\"packageName\":\"" + RuntimeEnvironment.getApplication().getPackageName()
                + "\",\"targetChainId\":1,\"chainList\":[{\"id\":1,\"name\":\"SelectorChain\",\"selectors\":[{\"type\":\"AbsoluteNodeSelector\",\"id\":11,"
                + "\"mode\":\"MODE_SELF_SATISFY\",\"props\":{\"textMatters\":true,\"matchText\":\"" + text + "\",\"shouldTextFullMatch\":true}}]}]}";
    }

    private static AccessibilityNodeInfo node(String text, int left) {
        AccessibilityNodeInfo node = AccessibilityNodeInfo.obtain();
        node.setClassName("android.widget.Button");
        node.setText(text);
        node.setBoundsInScreen(new Rect(left, 0, left + 200, 100));
        node.setVisibleToUser(true);
        node.setEnabled(true);
        node.setClickable(true);
        node.setPackageName(RuntimeEnvironment.getApplication().getPackageName());
        return node;
    }

    private static void idleUntil(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 30000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(20);
        }
    }

    @Test
    @Config(shadows = ShortcutRunnerTest.ShadowConnectedService.class)
    public void debugRunReplaysTheStepsOnTheWindow() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        TalkbackplusApplication tapp = (TalkbackplusApplication) app;
        LocalConfigManager.putString("uid", "1"); // signed in: debug opens the login otherwise
        tapp.accComponent = new ApplicationImp(tapp); // the accessibility service, connected and switched on
        AssistantService.parts = tapp.accComponent;
        service = Robolectric.setupService(AssistantService.class);
        Method connected = AssistantService.class.getDeclaredMethod("onServiceConnected");
        connected.setAccessible(true);
        connected.invoke(service);
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES,
                new ComponentName(app, AssistantService.class).flattenToString());
        tapp.mainComponent.onServiceConnected(new ComponentName(app, CoreService.class),
                Robolectric.buildService(CoreService.class).create().get().onBind(new Intent()));
        AccessibilityNodeInfo root = node(null, 0), search = node("Search", 0), buy = node("Buy", 200);
        shadowOf(root).addChild(search);
        shadowOf(root).addChild(buy);
        shadowOf(service).setRootInActiveWindow(root);
        shadowOf(service).setTakeScreenshotErrorCode(AccessibilityService.ERROR_TAKE_SCREENSHOT_INTERNAL_ERROR);
        CustomShortcut shortcut = new CustomShortcut();
        shortcut.alias = "搜索下单";
        shortcut.shortcut_type = 512;
        shortcut.shortcut_data = "{\"type\":512,\"graph\":[{\"index\":0,\"dataId\":1,\"success\":-2},{\"index\":1,\"dataId\":2,\"success\":-2}]," // as recorded
                + "\"pageRecordList\":[" + click(1, "Search") + "," + click(2, "Buy") + "]}";
        shortcut.step_count = 2;
        long id = new ShortcutManager3(app).insertCustomShortcut(shortcut);

        CustomShortcutDetailFragment detail = openDetail(id);
        detail.binding.debugButton.performClick();
        ShadowLooper.idleMainLooper();
        OverlayShortcutDebugBinding debug = OverlayShortcutDebugBinding.bind(ComponentManager.getCurrentOverlay().getDecor());
        idleUntil(() -> debug.shortcutList.getChildCount() > 0);
        assertEquals(3, debug.shortcutList.getChildCount()); // the two steps and the footer
        debug.actionLayout.performClick(); // run
        List<String> marks = new ArrayList<>();
        for (int i = 0; i < 500 && !(ComponentManager.getCurrentOverlay() instanceof ShortcutExecuteOverlay); i++) {
            shadowOf(Looper.getMainLooper()).runOneTask(); // the run's window opens before it marks its first step
        }
        ShortcutExecuteOverlay run = (ShortcutExecuteOverlay) ComponentManager.getCurrentOverlay();
        ((TextView) run.binding.indicatorView.findViewById(ResourceIds.step_text)).addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            public void onTextChanged(CharSequence s, int start, int before, int count) {}
            public void afterTextChanged(Editable s) { marks.add(s.toString()); }
        });
        idleUntil(run::isDestroyed);
        assertEquals(Collections.singletonList(AccessibilityNodeInfo.ACTION_CLICK), shadowOf(search).getPerformedActions());
        assertEquals(Collections.singletonList(AccessibilityNodeInfo.ACTION_CLICK), shadowOf(buy).getPerformedActions());
        assertEquals(Arrays.asList("1/2", "2/2", "2/2"), marks); // each step, then the end
    }

    /** A shortcut of one recorded step, and the file of that step for the step's editor. */
    private static long oneStep(String record, String file) throws Exception {
        LocalConfigManager.putString("uid", "1"); // signed in
        CustomShortcut shortcut = new CustomShortcut();
        shortcut.alias = "编辑步骤";
        shortcut.shortcut_type = 512;
        shortcut.shortcut_data = "{\"type\":512,\"graph\":[{\"index\":0,\"dataId\":1}],\"pageRecordList\":[" + record + "]}";
        shortcut.step_count = 1;
        long id = new ShortcutManager3(RuntimeEnvironment.getApplication()).insertCustomShortcut(shortcut);
        if (file != null) { // a red 1080x2400 screen
            Bitmap screen = Bitmap.createBitmap(1080, 2400, Bitmap.Config.ARGB_8888);
            screen.eraseColor(Color.RED);
            File to = new File(ShortcutManager3.getOwnerDir(RuntimeEnvironment.getApplication(), 7, id + ""), file);
            to.getParentFile().mkdirs();
            try (FileOutputStream out = new FileOutputStream(to)) {
                screen.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
        }
        return id;
    }

    /** Opens the step's editor from its row on the detail page, then the page from the form's field that shows this text. */
    private static CustomShortcutStepEditorOverlay openPage(long id, String field) {
        openDetail(id).binding.stepList.getChildAt(0).performClick();
        ShadowLooper.idleMainLooper();
        CustomShortcutStepEditorOverlay editor = (CustomShortcutStepEditorOverlay) ComponentManager.getCurrentOverlay();
        View shown = CustomShortcutActivityTest.findText(editor.getDecor(), field);
        (shown.hasOnClickListeners() ? shown : ((View) shown.getParent()).findViewById(ResourceIds.summary_text)).performClick();
        return editor;
    }

    /** Confirms the page, saves the step and gives the shortcut's stored data. */
    private static String confirmAndSave(CustomShortcutStepEditorOverlay editor, long id) {
        editor.getDecor().findViewById(ResourceIds.hint_text).performClick();
        CustomShortcutStepEditorOverlay.getBinding(editor).subtitleText.performClick();
        ShadowLooper.idleMainLooper();
        return new ShortcutManager3(RuntimeEnvironment.getApplication()).getCustomShortcut(id).shortcut_data;
    }

    @Test
    public void reopenedSwipeIsSavedUnchanged() throws Exception {
        long id = oneStep("{\"_id\":1,\"shortcutType\":3,\"action\":6,\"screenWidth\":1080,\"screenHeight\":2400,"
                + "\"gestureStrokeConfigList\":[{\"pathData\":\"M100,700L100,100\",\"startTime\":0,\"duration\":300}]}", null);
        String data = confirmAndSave(openPage(id, "重新录制"), id);
        assertTrue(data, data.contains("\"gestureStrokeConfigList\":[{\"pathData\":\"M100,700L100,100\",\"startTime\":0,\"duration\":300}]"));
    }

    @Test
    public void reopenedOffsetIsSavedUnchanged() throws Exception {
        long id = oneStep("{\"_id\":1,\"shortcutType\":3,\"action\":14,\"screenWidth\":1080,\"screenHeight\":2400,\"params\":{\"pic_match_use\":1,"
                + "\"picture_floats\":[[100,200],[300,200],[100,400],[300,400]],\"picPointX\":10.0,\"picPointY\":-5.0,\"picPointText\":\"(10.0%, -5.0%)\"}}",
                ShortcutManager3.screenCutFileName(1));
        String data = confirmAndSave(openPage(id, "(10.0%, -5.0%)"), id);
        assertTrue(data, data.contains("\"picPointX\":10.0") && data.contains("\"picPointY\":-5.0") && data.contains("\"picPointText\":\"(10.0%, -5.0%)\""));
    }

    @Test
    public void colourIsPickedAtTheScreenshotsEdge() throws Exception {
        long id = oneStep("{\"_id\":1,\"shortcutType\":3,\"action\":18,\"screenWidth\":1080,\"screenHeight\":2400}", ShortcutManager3.screenFileName(1));
        CustomShortcutStepEditorOverlay editor = openPage(id, "颜色");
        PointColorView point = editor.getDecor().findViewById(ResourceIds.color_point_view);
        point.listener.onPositionChanged(1075, 1200); // the point dragged to the right edge
        String data = confirmAndSave(editor, id);
        assertTrue(data, data.contains("\"click_color_x\":1075.0"));
    }

    @Test
    public void reopenedNodeKeepsItsChainOnce() throws Exception {
        // a tap on "Buy" that scrolls a chosen list to find it
        String chains = "\"chainList\":[{\"id\":1,\"name\":\"SelectorChain\",\"selectors\":[{\"type\":\"AbsoluteNodeSelector\",\"id\":11,\"mode\":\"MODE_SELF_SATISFY\","
                + "\"props\":{\"textMatters\":true,\"matchText\":\"Buy\",\"shouldTextFullMatch\":true}}]},{\"id\":2,\"name\":\"SelectorChain\",\"selectors\":[{\"type\":"
                + "\"AbsoluteNodeSelector\",\"id\":21,\"mode\":\"MODE_SELF_SATISFY\",\"props\":{\"classNameMatters\":true,\"matchClassNameText\":\"android.widget.ListView\"}}]}]";
        long id = oneStep("{\"_id\":1,\"shortcutType\":3,\"action\":1,\"screenWidth\":1080,\"screenHeight\":2400,\"targetChainId\":1,\"mainScrollChainId\":2,"
                + "\"params\":{\"click_mode\":1,\"need_scroll\":true},\"graph\":[{\"index\":0,\"dataIndex\":0}]," + chains + "}", null);
        String data = confirmAndSave(openPage(id, "选择"), id);
        assertEquals(data, 1, data.split("\"matchText\":\"Buy\"").length - 1);
        assertTrue(data, data.matches(".*\"graph\":\\[\\{[^]]*\"dataIndex\":0,.*\"chainList\":\\[\\{\"id\":1,.*\\{\"id\":2,.*"));
    }
}

package pcg.talkbackplus.directive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Bundle;
import android.speech.RecognitionService;
import android.speech.SpeechRecognizer;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.google.android.accessibility.talkback.databinding.OverlayDirectiveBinding;
import com.google.android.accessibility.talkback.databinding.OverlayDirectiveBindingBinding;
import com.velsatro.db.model.Directive;
import com.velsatro.db.model.UserDirective;
import android.provider.Settings;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPaint;
import org.robolectric.shadows.ShadowSpeechRecognizer;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Collections;
import java.util.concurrent.TimeUnit;

import app.core.ApplicationImp;
import app.core.MainApplicationImp;
import app.util.LocalConfigManager;
import com.velsatro.model.ActionKey;
import com.velsatro.service.DirectiveConfigService;
import app.service.ShortcutCatalog;
import backend.BackendServer;
import pcg.talkbackplus.AssistantService;
import pcg.talkbackplus.TalkbackplusApplication;
import pcg.talkbackplus.framework.ComponentManager;
import pcg.talkbackplus.voice.StereoVoiceService;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = DirectiveOverlayTest.FontMetricsPaint.class)
public class DirectiveOverlayTest {
    /**
     * Robolectric's default (legacy) graphics give a Paint no font metrics, so the overlay's quote
     * marks (BitmapUtils.drawTextBitmap) would get a bitmap 0 px high; this gives metrics that
     * scale with the text size, as a font does.
     */
    @Implements(Paint.class)
    public static class FontMetricsPaint extends ShadowPaint {
        @RealObject private Paint paint;

        @Implementation
        protected float getFontMetrics(Paint.FontMetrics metrics) {
            float size = paint.getTextSize();
            if (metrics != null) {
                metrics.top = -1.06f * size;
                metrics.ascent = -0.93f * size;
                metrics.descent = 0.24f * size;
                metrics.bottom = 0.27f * size;
            }
            return 1.17f * size;
        }
    }

    private BackendServer server;
    private ApplicationImp component;
    private AssistantService service;
    private TalkbackplusApplication app;
    private MainApplicationImp mainComponent;
    private ShortcutCatalog catalog;

    @Before
    public void setUp() throws Exception {
        app = (TalkbackplusApplication) RuntimeEnvironment.getApplication();
        server = new BackendServer(0, 60_000L, null, null);
        server.start();
        server.pointSettings(app);
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES,
                new ComponentName(app, AssistantService.class).flattenToString());
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        component = new ApplicationImp(app).init();
        // The overlays run in the service's ":acc" process, whose application holds this component.
        app.accComponent = component;
        mainComponent = app.mainComponent;
        app.mainComponent = null;
        app.getDirectiveManager().enabled = true;
        service = Robolectric.setupService(AssistantService.class);
        ReflectionHelpers.callInstanceMethod(service, "onServiceConnected");
    }

    @After
    public void tearDown() {
        ComponentManager.finishAllOverlays();
        ShadowLooper.idleMainLooper();
        if (catalog != null) {
            catalog.getUserDirectives().forEach(d -> catalog.deleteDirectiveByKey(d.key));
        }
        app.accComponent = null;
        app.mainComponent = mainComponent;
        component.release();
        service.onDestroy();
        server.stop();
    }

    /**
     * A typed phrase bound to "open the notes app" is matched by the overlay's dispatcher (local
     * directives, pinyin match) and Enter runs its skill: the app's launcher is started.
     */
    @Test
    public void typedDirectiveRunsItsSkill() throws InterruptedException {
        DirectiveOverlay overlay = typeAndRun("记一笔");

        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals("com.example.notes", started.getComponent().getPackageName());
    }

    /**
     * A phrase that only partly matched the directive it ran is offered for binding, the first time
     * with the guide under the panel; a tap on the bind button saves the phrase for that skill when
     * the panel goes, and the guide is not shown again.
     */
    @Test
    public void aLooseMatchIsBoundToTheSkillItRan() throws InterruptedException {
        LocalConfigManager.putString("uid", "u1");
        LocalConfigManager.putBoolean2("has_toast_directive_binding", false);
        typeAndRun("记一");
        awaitOverlay(DirectiveBindingOverlay.class);
        DirectiveBindingOverlay panel = (DirectiveBindingOverlay) ComponentManager.getCurrentOverlay();
        ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS);
        assertTrue(ReflectionHelpers.<DirectiveBindingOverlay.GuideToastOverlay>getField(panel, "mGuideOverlay").shown);
        View root = panel.getDecor();
        Rect bindButton = new Rect();
        ReflectionHelpers.<OverlayDirectiveBindingBinding>getField(panel, "mOverlayDirectiveBindingBinding")
                .leftImage.getGlobalVisibleRect(bindButton);
        root.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, bindButton.centerX(), bindButton.centerY(), 0));
        root.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, bindButton.centerX(), bindButton.centerY(), 0));
        ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);

        assertTrue(panel.isDestroyed());
        assertTrue(catalog.getAllDirectives().stream().anyMatch(d -> "记一".equals(d.directive)));
        assertTrue(LocalConfigManager.getBoolean2("has_toast_directive_binding", false));
        LocalConfigManager.putString("uid", "");
    }

    /** Stores "记一笔" bound to opening the notes app, then types the phrase in the overlay and presses Enter. */
    private DirectiveOverlay typeAndRun(String phrase) throws InterruptedException {
        ComponentName notes = new ComponentName("com.example.notes", "com.example.notes.MainActivity");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(notes);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(notes, launcher);
        UserDirective bound = new UserDirective();
        bound.service_type = 11;
        bound.service_id = "com.example.notes";
        bound.service_name = "Notes";
        Directive stored = new Directive();
        stored.directive = "记一笔";
        bound.setDirectiveList(new ArrayList<>(Collections.singletonList(stored)));
        catalog = new ShortcutCatalog(app);
        catalog.addDirective(bound);

        app.getDirectiveManager().dispatchDirective(app, "test", 2, null);
        ShadowLooper.idleMainLooper();
        DirectiveOverlay overlay = (DirectiveOverlay) ComponentManager.getCurrentOverlay();
        EditText input = ReflectionHelpers.<OverlayDirectiveBinding>getField(overlay, "mOverlayDirectiveBinding").textInput;
        input.requestFocus();
        input.setText(phrase);
        long end = System.currentTimeMillis() + 10_000;
        while (!hasResults(overlay) && System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            Thread.sleep(20);
        }
        input.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
        ShadowLooper.idleMainLooper();
        return overlay;
    }

    private static void awaitOverlay(Class<?> type) {
        long end = System.currentTimeMillis() + 5_000;
        while (!type.isInstance(ComponentManager.getCurrentOverlay()) && System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        }
    }

    private static boolean hasResults(DirectiveOverlay overlay) {
        ResultCollector shown = ReflectionHelpers.getField(overlay, "mLastAnalyzeResult");
        return shown != null && !shown.getResults().isEmpty();
    }

    /** A tap on the floating ball runs its click action through LaunchManager: here the text directive. */
    @Test
    public void floatBallTapRunsItsAction() {
        LocalConfigManager.putBoolean2("preference_float_ball_directive", true);
        DirectiveConfigService config = new DirectiveConfigService(app);
        DirectiveConfigService.FloatBallConfig ball = config.getFloatBallConfig();
        ball.setClickAction(ActionKey.serialize(new ActionKey().setActionType(0).setActionId(3L)));
        config.saveFloatBallConfig(ball);

        app.getDirectiveManager().showFloatBall(null);
        ShadowLooper.idleMainLooper();
        View ballView = DirectiveFloatBall.getInstance().binding.getRoot();
        ballView.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 50, 50, 0));
        ballView.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, 50, 50, 0));
        ShadowLooper.idleMainLooper();

        Intent opened = ((DirectiveOverlay) ComponentManager.getCurrentOverlay()).getIntent();
        assertEquals(2, opened.getIntExtra("input_type", 0));
        assertTrue(opened.getBooleanExtra("open_voice_with_text_input", false));
        DirectiveFloatBall.getInstance().finishWithReason("test");
    }

    /** With the broadside setting on, the edge bar shows; a swipe inward opens the directive with voice. */
    @Test
    public void sideBarSwipeInwardOpensTheVoiceDirective() {
        LocalConfigManager.putBoolean2("preference_broadside_open_directive", true);
        app.getDirectiveManager().openBroadsideDirective();
        ShadowLooper.idleMainLooper();
        DirectiveSideBar bar = DirectiveSideBar.getNormalInstance();
        assertTrue(bar.isShowing());

        ViewGroup edge = bar.leftContainer != null ? bar.leftContainer : bar.rightContainer;
        float dir = bar.leftContainer != null ? 1 : -1;
        edge.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 300, 400, 0));
        edge.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_MOVE, 300 + dir * 150, 400, 0));
        edge.dispatchTouchEvent(MotionEvent.obtain(0, 40, MotionEvent.ACTION_MOVE, 300 + dir * 300, 400, 0));
        edge.dispatchTouchEvent(MotionEvent.obtain(0, 60, MotionEvent.ACTION_UP, 300 + dir * 300, 400, 0));
        awaitOverlay(DirectiveOverlay.class);

        Intent opened = ((DirectiveOverlay) ComponentManager.getCurrentOverlay()).getIntent();
        assertTrue(opened.getBooleanExtra("open_voice_with_text_input", false));
        bar.finishWithAction("test");
    }

    /**
     * On USER_PRESENT with the unlock setting on, the unlock overlay listens through the bound speech
     * service (VoiceServiceController -> StereoVoiceService -> platform recogniser); what is heard
     * opens the voice directive with that text.
     */
    @Test
    public void afterUnlockTheHeardPhraseOpensTheVoiceDirective() {
        LocalConfigManager.putBoolean2("preference_unlock_open_directive", true);
        ComponentName recogniser = new ComponentName("com.example.speech", "com.example.speech.Recogniser");
        shadowOf(app.getPackageManager()).addServiceIfNotPresent(recogniser);
        shadowOf(app.getPackageManager()).addIntentFilterForService(recogniser,
                new IntentFilter(RecognitionService.SERVICE_INTERFACE));
        StereoVoiceService voice = Robolectric.setupService(StereoVoiceService.class);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(service, StereoVoiceService.class),
                new ComponentName(app, StereoVoiceService.class), voice.onBind(null));

        app.sendBroadcast(new Intent(Intent.ACTION_USER_PRESENT));
        ShadowLooper.idleMainLooper();
        assertTrue(DirectiveUnlockOverlay.getCurrentInstance().isShown());

        Bundle heard = new Bundle();
        heard.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, new ArrayList<>(Collections.singletonList("记一笔")));
        shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).triggerOnResults(heard);
        ShadowLooper.idleMainLooper();

        Intent opened = ((DirectiveOverlay) ComponentManager.getCurrentOverlay()).getIntent();
        assertEquals(1, opened.getIntExtra("input_type", 0));
        assertEquals("记一笔", opened.getStringExtra("init_text"));
        voice.onDestroy();
    }
}

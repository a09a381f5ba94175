package pcg.talkbackplus.directive;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Paint;
import android.view.KeyEvent;
import android.widget.EditText;

import com.google.android.accessibility.talkback.databinding.OverlayDirectiveBinding;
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
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Collections;
import java.util.concurrent.TimeUnit;

import app.core.ApplicationImp;
import app.service.ShortcutCatalog;
import backend.BackendServer;
import pcg.talkbackplus.AssistantService;
import pcg.talkbackplus.TalkbackplusApplication;
import pcg.talkbackplus.framework.ComponentManager;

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
        service = Robolectric.setupService(AssistantService.class);
        ReflectionHelpers.callInstanceMethod(service, "onServiceConnected");
    }

    @After
    public void tearDown() {
        ComponentManager.finishAllOverlays();
        ShadowLooper.idleMainLooper();
        app.accComponent = null;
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
        ComponentName notes = new ComponentName("com.example.notes", "com.example.notes.MainActivity");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(notes);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(notes, launcher);
        UserDirective bound = new UserDirective();
        bound.service_type = 11;
        bound.service_id = "com.example.notes";
        bound.service_name = "Notes";
        Directive phrase = new Directive();
        phrase.directive = "记一笔";
        bound.setDirectiveList(new ArrayList<>(Collections.singletonList(phrase)));
        ShortcutCatalog catalog = new ShortcutCatalog(app);
        catalog.addDirective(bound);

        try {
            app.getDirectiveManager().dispatchDirective(app, "test", 2, null);
            ShadowLooper.idleMainLooper();
            DirectiveOverlay overlay = (DirectiveOverlay) ComponentManager.getCurrentOverlay();
            EditText input = ReflectionHelpers.<OverlayDirectiveBinding>getField(overlay, "mOverlayDirectiveBinding").textInput;
            input.requestFocus();
            input.setText("记一笔");
            long end = System.currentTimeMillis() + 10_000;
            while (ReflectionHelpers.getField(overlay, "mLastAnalyzeResult") == null && System.currentTimeMillis() < end) {
                ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
                Thread.sleep(20);
            }
            input.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
            ShadowLooper.idleMainLooper();

            Intent started = shadowOf(app).getNextStartedActivity();
            assertEquals("com.example.notes", started.getComponent().getPackageName());
        } finally {
            catalog.deleteDirectiveByKey(bound.key);
        }
    }
}

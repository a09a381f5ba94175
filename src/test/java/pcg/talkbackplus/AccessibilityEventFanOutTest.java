package pcg.talkbackplus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.accessibility.AccessibilityEvent;
import android.widget.FrameLayout;

import com.velsatro.base.overlay.LifecycleOverlay;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

import app.util.LocalConfigManager;
import app.core.ApplicationImp;
import pcg.talkbackplus.framework.ComponentManager;

/** The service hands each accessibility event on to the overlays and the copy monitor. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class AccessibilityEventFanOutTest {

    public static class Listening extends LifecycleOverlay {
        public final List<Integer> events = new ArrayList<>();

        public Listening(Context context) {
            super(context);
        }

        @Override
        public void onCreate() {
            super.onCreate();
            setContentView(new FrameLayout(getContext()));
        }

        @Override
        public void onAccessibilityEvent(AccessibilityEvent event) {
            events.add(event.getEventType());
        }
    }

    @After
    public void clear() {
        AssistantService.parts = null;
        ComponentManager.finishAllOverlays();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void anEventReachesTheFrontOverlayAndTheCopyMonitor() {
        LocalConfigManager.init(RuntimeEnvironment.getApplication());
        LocalConfigManager.setPolicyAgreed(true);
        ApplicationImp component = new ApplicationImp(null);
        AssistantService.parts = component;
        AssistantService service = Robolectric.setupService(AssistantService.class);
        service.onServiceConnected();
        assertSame(component.clipboardMonitor.context, service);

        ComponentManager.startOverlayIntent(service, new Intent().setComponent(new ComponentName(service, Listening.class)));
        shadowOf(Looper.getMainLooper()).idle();
        Listening overlay = (Listening) ComponentManager.getCurrentOverlay();

        AccessibilityEvent event = AccessibilityEvent.obtain(AccessibilityEvent.TYPE_VIEW_LONG_CLICKED);
        event.setPackageName("com.tencent.mm");
        service.onAccessibilityEvent(event);

        assertEquals(List.of(AccessibilityEvent.TYPE_VIEW_LONG_CLICKED), overlay.events);
        assertEquals("com.tencent.mm", component.clipboardMonitor.getCurrentPackage());
    }
}

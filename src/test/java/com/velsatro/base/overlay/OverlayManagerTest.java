package com.velsatro.base.overlay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.FrameLayout;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

import pcg.talkbackplus.AssistantService;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class OverlayManagerTest {

    public static class First extends LifecycleOverlay {
        public First(Context context) {
            super(context);
        }

        @Override
        public void onCreate() {
            super.onCreate();
            setContentView(new FrameLayout(getContext()));
        }
    }

    public static class Second extends First {
        public Second(Context context) {
            super(context);
        }
    }

    @After
    public void clear() {
        OverlayManager.finishAndClearAll();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void overlaysStackOnOneBaseAndTheFinishedOneHandsItsResultBack() {
        AssistantService service = Robolectric.setupService(AssistantService.class);
        List<OverlayResult> results = new ArrayList<>();

        OverlayManager.launchOverlay(service, new Intent().setComponent(new ComponentName(service, First.class)));
        shadowOf(Looper.getMainLooper()).idle();
        LifecycleOverlay first = OverlayManager.getCurrent();
        assertTrue(first instanceof First);
        assertTrue(first.getDecor().isAttachedToWindow());

        OverlayManager.launchOverlayWithResult(service,
                new Intent().setComponent(new ComponentName(service, Second.class)), results::add);
        shadowOf(Looper.getMainLooper()).idle();
        LifecycleOverlay second = OverlayManager.getCurrent();
        assertTrue(second instanceof Second);
        assertSame(first, OverlayManager.getBackStack().peek().get());

        Intent data = new Intent().putExtra("k", "v");
        second.setResult(Activity.RESULT_OK, data);
        second.finish();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(1, results.size());
        assertEquals(Activity.RESULT_OK, results.get(0).getResultCode());
        assertSame(data, results.get(0).getData());
        assertTrue(second.isDestroyed());
        assertTrue(!second.getDecor().isAttachedToWindow());
        assertSame(first, OverlayManager.getCurrent());
        assertTrue(OverlayManager.getBackStack().isEmpty());
    }
}

package pcg.talkbackplus.shortcut.record;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.projection.IMediaProjection;
import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.concurrent.CompletableFuture;

import app.util.LocalConfigManager;
import nfc.shortcut.AutoRecordPermission;
import pcg.talkbackplus.AssistantService;
import pcg.talkbackplus.ScreenCaptureService;
import pcg.talkbackplus.view.ScreenCaptureActivity;

/** Screen capture for recording: the grant from the capture screen reaches the bound capture service, whose screenshots reach the recorder. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ScreenCaptureImplTest {

    /** The system's projection token, as the capture dialog hands it back (the device's side). */
    static Intent projectionGrant() {
        Object projection = Proxy.newProxyInstance(IMediaProjection.class.getClassLoader(),
                new Class<?>[]{IMediaProjection.class}, (proxy, method, args) -> {
                    Class<?> r = method.getReturnType();
                    if (method.getName().equals("applyVirtualDisplayFlags")) return args[0];
                    return r == boolean.class ? Boolean.TRUE : r == int.class ? 0 : null;
                });
        Binder token = new Binder();
        token.attachInterface((IInterface) projection, IMediaProjection.class.getName());
        Intent grant = new Intent();
        grant.putExtra("android.media.projection.extra.EXTRA_MEDIA_PROJECTION", (IBinder) token);
        return grant;
    }

    /** Binds the capture service as the system would, with the auto-record question answered or not. */
    private static ScreenCaptureService bindCaptureService(boolean asked) {
        Application app = RuntimeEnvironment.getApplication();
        LocalConfigManager.init(app);
        LocalConfigManager.putBoolean(AutoRecordPermission.KEY_ASKED, asked);
        ScreenCaptureService captureService = Robolectric.buildService(ScreenCaptureService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, ScreenCaptureService.class),
                captureService.onBind(new Intent()));
        return captureService;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
    }

    @Test
    public void aGrantedCaptureHandsTheScreenToTheRecorder() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ScreenCaptureService captureService = bindCaptureService(false); // a first grant (another test may have answered it)
        AssistantService service = Robolectric.setupService(AssistantService.class);

        CompletableFuture<Void> started = service.getCapturer().startCapture(service, null);
        Intent asked = shadowOf(app).getNextStartedActivity();
        ScreenCaptureActivity screen = Robolectric.buildActivity(ScreenCaptureActivity.class, asked).setup().get();
        ShadowActivity.IntentForResult dialog = shadowOf(screen).getNextStartedActivityForResult();
        shadowOf(screen).receiveResult(dialog.intent, Activity.RESULT_OK, projectionGrant());
        idle();
        // first grant: the user answers whether the service may confirm the capture dialog later
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertTrue(started.isDone() && !started.isCompletedExceptionally());
        assertTrue(service.getCapturer().isReady());

        ScreenRecorder recorder = captureService.screenRecorder;
        for (long end = System.currentTimeMillis() + 10000; !recorder.started && System.currentTimeMillis() < end; ) {
            Thread.sleep(20);
        }
        assertTrue(recorder.started);
        // the display's frame, as the projection's image reader hands it to the recorder (Robolectric's
        // image reader gives no pixels)
        Bitmap frame = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
        frame.eraseColor(Color.RED);
        recorder.setLatestBitmap(frame);

        // as ShortcutRecorder.captureScreenshot asks for the screen of a step
        CompletableFuture<Bitmap> shot = new CompletableFuture<>();
        service.getCapturer().capture((code, message, bitmap) -> {
            if (code == 1) shot.complete(bitmap);
            else shot.completeExceptionally(new AssertionError(code + " " + message));
        });
        for (long end = System.currentTimeMillis() + 10000; !shot.isDone() && System.currentTimeMillis() < end; ) {
            idle();
            Thread.sleep(20);
        }
        Bitmap bitmap = shot.get();
        assertNotNull(bitmap);
        assertEquals(Color.RED, bitmap.getPixel(1, 1));
    }

    @Test
    public void rotatingTheCaptureScreenWhileItsDialogIsOpenKeepsTheOneRequest() {
        Application app = RuntimeEnvironment.getApplication();
        bindCaptureService(true); // the auto-record question was answered before
        AssistantService service = Robolectric.setupService(AssistantService.class);

        CompletableFuture<Void> started = service.getCapturer().startCapture(service, null);
        Intent asked = shadowOf(app).getNextStartedActivity();
        ActivityController<ScreenCaptureActivity> controller = Robolectric.buildActivity(ScreenCaptureActivity.class, asked).setup();
        ShadowActivity.IntentForResult dialog = shadowOf(controller.get()).getNextStartedActivityForResult();
        controller.recreate(); // the device is rotated while the capture dialog is open
        idle();
        assertFalse(started.isDone()); // no cancel is sent for the open request
        ScreenCaptureActivity screen = controller.get();
        ShadowActivity.IntentForResult next;
        while ((next = shadowOf(screen).getNextStartedActivityForResult()) != null) { // and no second dialog opens
            assertNotEquals(dialog.intent.getComponent(), next.intent.getComponent());
        }

        shadowOf(screen).receiveResult(dialog.intent, Activity.RESULT_OK, projectionGrant());
        idle();
        assertTrue(started.isDone() && !started.isCompletedExceptionally());
        assertTrue(service.getCapturer().isReady());
    }

    @Test
    public void aNewRecordingAfterTheLastOneStoppedAsksForAFreshGrant() {
        Application app = RuntimeEnvironment.getApplication();
        bindCaptureService(true); // the auto-record question was answered before
        AssistantService service = Robolectric.setupService(AssistantService.class);

        CompletableFuture<Void> first = service.getCapturer().startCapture(service, null);
        ScreenCaptureActivity screen = Robolectric.buildActivity(ScreenCaptureActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
        ShadowActivity.IntentForResult dialog = shadowOf(screen).getNextStartedActivityForResult();
        shadowOf(screen).receiveResult(dialog.intent, Activity.RESULT_OK, projectionGrant());
        idle();
        assertTrue(first.isDone() && !first.isCompletedExceptionally());
        service.getCapturer().stopCapture(); // as the record overlay does when its recording stops

        // the system's grant is good for one projection, so the next recording asks again
        CompletableFuture<Void> second = service.getCapturer().startCapture(service, null);
        assertFalse(second.isDone());
        Intent asked;
        do {
            asked = shadowOf(app).getNextStartedActivity();
        } while (asked != null && !ScreenCaptureActivity.class.getName().equals(asked.getComponent().getClassName()));
        assertNotNull(asked);
    }
}

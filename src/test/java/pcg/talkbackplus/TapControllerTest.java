package pcg.talkbackplus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.PowerManager;

import com.velsatro.db.model.BlockTapAppSelected;
import com.velsatro.model.ActionKey;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSensor;

import java.util.Collections;

import action.ActionController;
import app.core.ApplicationImp;
import app.service.GestureConfigService;
import app.service.TapConfigService;
import app.util.LocalConfigManager;
import pcg.talkbackplus.overlay.ScanNoticeOverlay;
import scanner.ui.ScannerMainActivity;
import tap.TapController;

/**
 * Back tap and top tap: sensor samples through the detectors of the built-in TapController, as the
 * service's component binds it (ActionController, no context engine), to the action bound to the
 * gesture (here the scanner), run by TapTapEntry / TopTapEntry.
 */
@RunWith(RobolectricTestRunner.class)
public class TapControllerTest {
    private Application app;
    private SensorManager sensorManager;
    private final Sensor accel = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
    private final Sensor gyro = ShadowSensor.newInstance(Sensor.TYPE_GYROSCOPE);
    private ApplicationImp component;
    private AssistantService service;
    private TapController controller;
    private long now = 1_000_000_000L;

    @Before
    public void setUp() throws InterruptedException {
        app = RuntimeEnvironment.getApplication();
        sensorManager = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        shadowOf(sensorManager).addSensor(accel);
        shadowOf(sensorManager).addSensor(gyro);
        LocalConfigManager.setPolicyAgreed(true);
        ActionKey scanner = ActionKey.parse("0,0");
        new GestureConfigService(app).setTapTapConfig(scanner);
        new GestureConfigService(app).setTopTapConfig(scanner);
        LocalConfigManager.putBoolean2("preference_use_scene_package", false);
        component = new ApplicationImp((TalkbackplusApplication) app).init();
        service = Robolectric.setupService(AssistantService.class);
        service.onServiceConnected();
        controller = (TapController) ((ActionController) component.getScreenMonitor()).actionLibrary;
        waitForDetectors();
    }

    /** The detectors start on the main thread once the controller's IMU thread runs. */
    private void waitForDetectors() throws InterruptedException {
        for (int i = 0; i < 200 && !controller.started; i++) {
            Thread.sleep(10);
            ShadowLooper.idleMainLooper();
        }
        assertTrue(controller.started);
    }

    @After
    public void tearDown() {
        LocalConfigManager.putBoolean2("preference_use_scene_package", true);
        component.release();
        service.onDestroy();
        controller.onDestroy();
    }

    /** 5 ms samples of one sensor: value on axis for ms milliseconds, the rest at rest. */
    private void feed(Sensor sensor, int axis, float value, int ms) {
        for (int t = 0; t < ms; t += 5) {
            float[] v = sensor == accel ? new float[]{0f, 0f, 9.81f} : new float[3];
            v[axis] += value;
            now += 5_000_000L;
            shadowOf(sensorManager).sendSensorEventToListeners(
                    SensorEventBuilder.newBuilder().setSensor(sensor).setValues(v).setTimestamp(now).build(), sensor);
        }
    }

    /** Two 10 ms knocks 150 ms apart on the axis, then ms of rest. */
    private void doubleTap(Sensor sensor, int axis, float value, int restMs) {
        feed(sensor, axis, 0f, 100);
        feed(sensor, axis, value, 10);
        feed(sensor, axis, 0f, 150);
        feed(sensor, axis, value, 10);
        feed(sensor, axis, 0f, restMs);
    }

    private Intent nextStarted() {
        ShadowLooper.idleMainLooper();
        return shadowOf(app).getNextStartedActivity();
    }

    @Test
    public void backDoubleTapRunsBoundAction() {
        doubleTap(accel, 2, 8f, 300);
        Intent started = nextStarted();
        assertEquals(ScannerMainActivity.class.getName(), started.getComponent().getClassName());
        assertTrue(started.getBooleanExtra("from_taptap", false));
    }

    @Test
    public void topDoubleTapRunsBoundAction() {
        doubleTap(gyro, 0, 3f, 50);
        Intent started = nextStarted();
        assertEquals(ScannerMainActivity.class.getName(), started.getComponent().getClassName());
        assertTrue(started.getBooleanExtra("from_toptap", false));
    }

    /** A single knock, or a double one followed by a third within the confirmation window, runs nothing. */
    @Test
    public void singleOrTripleTapRunsNothing() {
        feed(accel, 2, 0f, 100);
        feed(accel, 2, 8f, 10);
        feed(accel, 2, 0f, 700);
        doubleTap(accel, 2, 8f, 50);
        feed(accel, 2, 8f, 10);
        feed(accel, 2, 0f, 300);
        assertNull(nextStarted());
    }

    /** Over an app set to block taps with a notice, the tap shows the notice and runs nothing. */
    @Test
    public void tapOverBlockingAppShowsNoticeOnly() {
        Robolectric.buildActivity(Activity.class).setup().windowFocusChanged(true);
        BlockTapAppSelected row = new BlockTapAppSelected();
        row.package_name = app.getPackageName();
        row.value = 2;
        new TapConfigService(app).saveAppSelectedList(Collections.singletonList(row));
        doubleTap(accel, 2, 8f, 300);
        assertNull(nextStarted());
        assertEquals(1, ScanNoticeOverlay.noticeShowing);
    }

    /**
     * Screen off stops the detectors, screen on (locked) starts them again; a tap on the lock screen
     * waits, and runs when the user is back.
     */
    @Test
    public void tapOnLockScreenRunsAfterUnlock() throws InterruptedException {
        KeyguardManager keyguard = (KeyguardManager) app.getSystemService(Context.KEYGUARD_SERVICE);
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        ShadowLooper.idleMainLooper();
        assertFalse(controller.started);
        shadowOf(keyguard).setKeyguardLocked(true);
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        waitForDetectors();
        doubleTap(accel, 2, 8f, 300);
        assertNull(nextStarted());
        shadowOf(keyguard).setKeyguardLocked(false);
        app.sendBroadcast(new Intent(Intent.ACTION_USER_PRESENT));
        assertTrue(nextStarted().getBooleanExtra("from_taptap", false));
    }

    /** The service connects with the screen off, so no detector exists yet; a setting change then passes, and screen on starts them. */
    @Test
    public void settingChangeBeforeDetectorsExistIsHarmless() throws InterruptedException {
        PowerManager power = (PowerManager) app.getSystemService(Context.POWER_SERVICE);
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        shadowOf(power).setIsInteractive(false);
        component.attachActionController(service);
        controller = (TapController) ((ActionController) component.getScreenMonitor()).actionLibrary;
        Thread.sleep(50);
        ShadowLooper.idleMainLooper();
        assertNull(controller.tapDetector);
        component.onConfigChanged("preference_tap_tap_open");
        shadowOf(power).setIsInteractive(true);
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        waitForDetectors();
    }
}

package pcg.talkbackplus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;

import com.velsatro.model.ActionKey;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import app.service.GestureConfigService;
import app.util.LocalConfigManager;
import scanner.ui.ScannerMainActivity;

/** The fingerprint key's broadcast, through the manifest's receiver, to the action bound to it. */
@RunWith(RobolectricTestRunner.class)
public class FingerPrintReceiverTest {
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        LocalConfigManager.setPolicyAgreed(true);
        new GestureConfigService(app).setFingerprintConfig(ActionKey.parse("0,0"));
    }

    /** The settings store outlives the test's application: the deferred launch is not left pending. */
    @After
    public void tearDown() {
        LocalConfigManager.putBoolean2("need_fingerprint_unlock_launch", false);
    }

    private Intent broadcastAndNextStarted() {
        app.sendBroadcast(new Intent("com.velsatro.scanner.ACTION_FINGERPRINT_UNLOCK"));
        ShadowLooper.idleMainLooper();
        return shadowOf(app).getNextStartedActivity();
    }

    @Test
    public void fingerprintKeyRunsBoundAction() {
        Intent started = broadcastAndNextStarted();
        assertEquals(ScannerMainActivity.class.getName(), started.getComponent().getClassName());
    }

    /** On the lock screen the launch is left for after unlock (ActionController.checkFingerprintLaunch). */
    @Test
    public void lockedScreenDefersLaunch() {
        KeyguardManager keyguard = (KeyguardManager) app.getSystemService(Context.KEYGUARD_SERVICE);
        shadowOf(keyguard).setKeyguardLocked(true);
        assertNull(broadcastAndNextStarted());
        assertTrue(LocalConfigManager.getBoolean2("need_fingerprint_unlock_launch", false));
    }
}

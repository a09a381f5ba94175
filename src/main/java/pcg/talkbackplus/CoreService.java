/*
 * Runs as a lifecycle-aware service that holds a static reference to itself and hands an
 * AccessibilityBinder to clients that bind. Other code reaches it through getInstance and forwards
 * events, settings and request ids through the binder's active callback. On creation it watches
 * the fingerprint settings and copies the current fingerprint id and its enrolled name into
 * LocalConfigManager. It also registers a receiver for a login-success broadcast, which it
 * unregisters on destroy. Callers must handle getInstance returning null before onCreate and after
 * onDestroy.
 */
package pcg.talkbackplus;

import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import androidx.annotation.Nullable;
import androidx.lifecycle.LifecycleService;

import app.util.LocalConfigManager;

import app.accessibility3.AccessibilityBinder;
import app.accessibility3.StartupReceiver;
import app.accessibility3.TextResult;

import java.util.List;

public class CoreService extends LifecycleService {

    public AccessibilityBinder binder;

    /**
     * Set in onCreate and cleared in onDestroy, so it is non-null only while the service is alive.
     */
    public static CoreService instance;

    public FingerprintSettingObserver fingerprintObserver;

    public StartupReceiver loginReceiver;

    public Handler mainHandler;

    public static CoreService getInstance() {
        return instance;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return super.onStartCommand(intent, flags, startId);
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        super.onBind(intent);
        // Every bind builds a new binder and replaces the previous one, so the dispatch methods
        // always talk to the most recent client.
        binder = new AccessibilityBinder(CoreService.this);
        return binder;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        return super.onUnbind(intent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        mainHandler = new Handler(Looper.getMainLooper());
        // mainHandler must exist before registerFingerprintObserver, because the observer delivers
        // its change callbacks on that handler.
        instance = this;
        registerFingerprintObserver();
        loginReceiver = new StartupReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.velsatro.scanner.ACTION_LOGIN_SUCCESS");
        registerReceiver(loginReceiver, filter);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Clearing binder first makes any later dispatch call a silent no-op instead of reaching a
        // stale client.
        binder = null;
        instance = null;
        unregisterReceiver(loginReceiver);
    }

    /**
     * Returns an empty string when there is no binder, no active callback, or the remote call
     * throws.
     */
    public String getCallbackValue() {
        String request_id = "";
        try {
            if (binder != null && binder.getActiveCallback() != null) {
                request_id = binder.getActiveCallback().getRequestId();
            }
        } catch (Exception e) {
            // ignore
        }
        return request_id;
    }

    /**
     * Events are dropped without error when no client is bound or the remote call fails.
     */
    public void dispatchEvent(String action, Bundle bundle) {
        try {
            if (binder != null && binder.getActiveCallback() != null) {
                binder.getActiveCallback().sendEvent(action, bundle);
            }
        } catch (Exception e) {
            // ignore
        }
    }

    public void dispatchSetting(String action) {
        try {
            if (binder != null && binder.getActiveCallback() != null) {
                binder.getActiveCallback().sendSetting(action);
            }
        } catch (Exception e) {
            // ignore
        }
    }

    /**
     * The observer is added after super.onCreate has moved the lifecycle to CREATED, so
     * LifecycleRegistry replays ON_CREATE to it at once. That is when it registers its content
     * observers. ON_DESTROY later unregisters them.
     */
    public final void registerFingerprintObserver() {
        fingerprintObserver = new FingerprintSettingObserver(this, mainHandler);
        getLifecycle().addObserver(fingerprintObserver);
        fingerprintObserver.setListener(this::onFingerprintSettingChanged);
        refreshFingerprintInfo();
    }

    /**
     * Only changes to the fingerprint id key trigger a refresh; changes to the response key are
     * ignored here.
     */
    private void onFingerprintSettingChanged(String key) {
        if (key.equals("velsatro_fingerprint_id")) {
            refreshFingerprintInfo();
        }
    }

    public final void refreshFingerprintInfo() {
        try {
            int fingerprintId = FingerprintSettingObserver.getFingerprintId(this);
            LocalConfigManager.putInt("preference_fingerprint_id", fingerprintId);
            // 更新指纹名
            List<TextResult> list = FingerprintSettingObserver.getEnrolledFingerprints(this, fingerprintObserver.getFingerprintManager());
            // Every matching entry overwrites the stored name, so with duplicate codes the last
            // one wins. If no entry matches, the previously stored name is left unchanged. For
            // example, id 3 with enrolled codes 1 and 3 stores the name of the second entry.
            for (TextResult item : list) {
                if (item.getCode() == fingerprintId) {
                    LocalConfigManager.putString("preference_fingerprint_name", item.getText());
                }
            }
        } catch (Exception e) {

        }
    }
}

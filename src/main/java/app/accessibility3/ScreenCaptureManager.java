/*
 * Keeps process-wide static state for screen capture through MediaProjection: the permission
 * result code and data, an app context, one shared projection and the callbacks that use it.
 * requestPermission registers a one-shot receiver under a random session key, raises a preference
 * flag and launches the capture activity. The result comes back as a broadcast for that key, and
 * the receiver clears the flag and hands the intent to the caller. setResult or onPermissionResult
 * stores the grant, and addCallback builds the projection from it on demand. removeCallback and
 * release stop the projection and forget the grant.
 */
package app.accessibility3;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;

import androidx.preference.PreferenceManager;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import pcg.talkbackplus.AssistantService;
import pcg.talkbackplus.view.ScreenCaptureActivity;

import nfc.shortcut.AutoRecordPermission;

import projection.ProjectionCallback;
import projection.ProjectionHolder;

public class ScreenCaptureManager {
    /**
     * Shared by all callbacks. It is created in onPermissionResult or lazily in addCallback, and
     * stopped when the last callback is removed or on release.
     */
    public static MediaProjection projection;
    /**
     * RESULT_OK means a usable grant. It is reset to 0 whenever a projection can't be obtained or
     * the state is cleared, which makes hasPermission false.
     */
    public static int resultCode;
    public static Intent resultData;
    public static Context appContext;
    /**
     * Each entry is started with a holder around the current projection. The list is only iterated
     * or changed inside the synchronized methods.
     */
    public static List<ProjectionCallback> callbacks = new ArrayList<>();

    public static class CaptureException extends Exception {
        public int errorCode;

        public CaptureException(int errorCode, String message) {
            // A null message becomes an empty string, so getMessage on this type never returns
            // null.
            super(message == null ? "" : message);
            this.errorCode = errorCode;
        }
    }

    public interface ResultCallback {
        void onResult(Intent intent);
    }

    public static class PermissionResultReceiver extends BroadcastReceiver {
        public static String actionFor(String key) {
            // The session key is appended to the action, so each receiver only reacts to the
            // result of the request that registered it.
            return "com.velsatro.scanner.action.request_media_permission_result_" + key;
        }

        public String sessionKey;
        public Context context;
        public ResultCallback callback;

        private void dispatchResult(Intent intent) {
            if (callback != null) {
                callback.onResult(intent);
            }
        }

        public void register(Context context, String key, ResultCallback callback) {
            if (this.context != null) {
                // 不允许第二次注册
                return;
            }
            if (callback == null) {
                throw new NullPointerException("callback不能为空");
            }
            this.sessionKey = key;
            // Registers on the application context so the registration doesn't depend on the
            // caller's lifetime. unregister uses this same stored context.
            this.context = context.getApplicationContext();
            this.callback = callback;
            IntentFilter filter = new IntentFilter();
            filter.addAction(actionFor(key));
            this.context.registerReceiver(this, filter);
        }

        public void unregister() {
            if (context != null) {
                // Clearing context makes a second unregister a no-op and lets register succeed
                // again on this instance.
                context.unregisterReceiver(this);
                context = null;
            }
        }

        @Override
        public void onReceive(Context context, Intent intent) {

            // The pending-request flag is cleared on every delivered broadcast, before the action
            // check.
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
            SharedPreferences.Editor edit = prefs.edit();
            edit.putBoolean("request_record_permission", false);
            edit.apply();

            if (!actionFor(sessionKey).equals(intent.getAction())) {
                return;
            }
            int resultCode = intent.getIntExtra("resultCode", 0);
            // On a grant where auto-record applies, the callback waits until the dialog runs the
            // lambda. On denial, or when auto-record doesn't apply, it runs at once.
            if (resultCode == Activity.RESULT_OK && AutoRecordPermission.shouldAutoStartRecord()) {
                AutoRecordPermission.showAutoEnableDialog(context, () -> dispatchResult(intent));
            } else if (callback != null) {
                callback.onResult(intent);
            }
            // Unregisters right after dispatching, even if the dialog is still open, so a receiver
            // handles at most one matching result. A non-matching action returns earlier and keeps
            // it registered.
            unregister();
        }
    }

    /**
     * Only records the grant and keeps the application context. No projection is made until
     * onPermissionResult or addCallback.
     */
    public static void setResult(Context context, int resultCode, Intent resultData) {
        ScreenCaptureManager.resultData = resultData;
        ScreenCaptureManager.resultCode = resultCode;
        ScreenCaptureManager.appContext = context.getApplicationContext();
    }

    public static void setResultFromIntent(Context context, Intent intent) {
        // A missing resultCode extra defaults to 0, which isn't RESULT_OK, so hasPermission stays
        // false.
        int resultCode = intent.getIntExtra("resultCode", 0);
        Intent data = intent.getParcelableExtra("data");
        setResult(context, resultCode, data);
    }

    public static boolean hasPermission() {
        // Both conditions are needed: the grant must be RESULT_OK, and the context must still be
        // set, since removeCallback and release clear it.
        return resultCode == Activity.RESULT_OK && appContext != null;
    }

    public static void requestPermission(Context context, ResultCallback callback) {
        // Stores the caller's context as given, not its application context as setResult does.
        appContext = context;

        PermissionResultReceiver receiver = new PermissionResultReceiver();
        String sessionKey = UUID.randomUUID().toString();
        receiver.register(context, sessionKey, callback);

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor edit = prefs.edit();
        // Marks a request as pending. PermissionResultReceiver.onReceive resets it when the result
        // broadcast arrives.
        edit.putBoolean("request_record_permission", true);
        edit.apply();

        Intent intent = new Intent(context, ScreenCaptureActivity.class);
        intent.putExtra("session", sessionKey);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
        // An AssistantService routes the intent through its own handleIntent. Any other context
        // starts the activity directly, and the NEW_TASK flag lets a non-activity context do that.
        if (context instanceof AssistantService) {
            ((AssistantService)context).handleIntent(intent);
        } else {
            context.startActivity(intent);
        }
    }

    public synchronized static void onPermissionResult(int resultCode, Intent resultData) {
        ScreenCaptureManager.resultData = resultData;
        ScreenCaptureManager.resultCode = resultCode;

        // Any earlier projection is stopped before being replaced, so at most one is live.
        if (projection != null) {
            projection.stop();
            projection = null;
        }

        if (resultCode == Activity.RESULT_OK) {
            // appContext must already be set by setResult or requestPermission, or this
            // dereference fails.
            MediaProjectionManager mediaProjectionManager = (MediaProjectionManager) appContext.getSystemService(Context.MEDIA_PROJECTION_SERVICE);
            projection = mediaProjectionManager.getMediaProjection(resultCode, resultData);
            // A null projection downgrades the stored code to 0 so hasPermission reports no grant,
            // and the callbacks are not started.
            if (projection == null) {
                ScreenCaptureManager.resultCode = 0;
            } else {
                for (ProjectionCallback callback : callbacks) {
                    callback.onStart(new ProjectionHolder(projection));
                }
            }
        }
    }

    public synchronized static void addCallback(ProjectionCallback callback) {
        if (callback == null) {
            return;
        }

        // Reuses the live projection. Otherwise it rebuilds one from the stored result, which
        // needs appContext and a prior setResult or grant.
        if (projection == null) {
            MediaProjectionManager mediaProjectionManager = (MediaProjectionManager) appContext.getSystemService(Context.MEDIA_PROJECTION_SERVICE);
            projection = mediaProjectionManager.getMediaProjection(resultCode, resultData);
        }

        // The callback is kept even when no projection is available, so a later successful
        // onPermissionResult still starts it.
        callbacks.add(callback);
        if (projection != null) {
            callback.onStart(new ProjectionHolder(projection));
        } else {
            resultCode = 0;
        }
    }

    public synchronized static void removeCallback(ProjectionCallback callback) {
        if (callback == null) {
            return;
        }

        callbacks.remove(callback);

        // When the last callback leaves, the projection is stopped and the grant is forgotten, so
        // capturing again needs a new permission request. Callbacks removed this way get no
        // onDestroy.
        if (callbacks.size() == 0) {
            if (projection != null) {
                projection.stop();
                projection = null;
            }
            resultCode = 0;
            resultData = null;
            appContext = null;
        }
    }

    public synchronized static void release() {
        if (callbacks.size() > 0) {
            // Every remaining callback gets onDestroy before the list is emptied.
            callbacks.forEach(ProjectionCallback::onDestroy);
            callbacks.clear();
        }

        if (projection != null) {
            projection.stop();
            projection = null;
        }
        resultCode = 0;
        resultData = null;
        appContext = null;
    }
}

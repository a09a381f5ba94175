package pcg.talkbackplus.view;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.projection.MediaProjectionManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.DisplayCutout;
import android.view.View;
import android.view.WindowInsets;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;

import app.resources.StringRes;

import app.util.LocalConfigManager;

import pcg.talkbackplus.AssistantService;
import pcg.talkbackplus.TalkbackplusApplication;

/**
 * Requests screen capture permission and broadcasts the result to this package on an action
 * suffixed with the session id. Exactly one broadcast goes out: from the result callback, or from
 * onDestroy if the activity finishes before the callback ran.
 */
public class ScreenCaptureActivity extends AppCompatActivity {
    private String sessionId;
    private boolean resultSent;

    private void onPermissionResult(ActivityResult result) {
        sendResultBroadcast(sessionId, result);
        finish();

    }

    public final void sendResultBroadcast(String sessionId, ActivityResult result) {
        // A missing result is sent as canceled with no data, so receivers always get a result
        // code.
        if (result == null) result = new ActivityResult(Activity.RESULT_CANCELED, null);

        DisplayMetrics metrics = getResources().getDisplayMetrics();
        Intent intent = new Intent();
        intent.setPackage(getPackageName());
        intent.setAction("com.velsatro.scanner.action.request_media_permission_result_" + sessionId);
        intent.putExtra("data", result.getData());
        intent.putExtra("resultCode", result.getResultCode());
        intent.putExtra("width", metrics.widthPixels);
        intent.putExtra("height", metrics.heightPixels);
        intent.putExtra("densityDpi", metrics.densityDpi);

        // Android P 适配刘海屏
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            View decorView = getWindow().getDecorView();
            WindowInsets windowInsets = decorView.getRootWindowInsets();
            if (windowInsets != null) {
                DisplayCutout cutout = windowInsets.getDisplayCutout();
                if (cutout != null) {
                    intent.putExtra("safeInsetTop", cutout.getSafeInsetTop());
                    intent.putExtra("safeInsetLeft", cutout.getSafeInsetLeft());
                    intent.putExtra("safeInsetRight", cutout.getSafeInsetRight());
                    intent.putExtra("safeInsetBottom", cutout.getSafeInsetBottom());
                }
            }
        }

        intent.setPackage(getPackageName());

        sendBroadcast(intent);
        // Set before onDestroy checks it, so finishing after a result does not send a second
        // broadcast.
        resultSent = true;

        setResult(result.getResultCode(), intent);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(StringRes.activity_screen_capture);
        sessionId = getIntent().getStringExtra("session");

        MediaProjectionManager projectionManager = (MediaProjectionManager) getSystemService(Context.MEDIA_PROJECTION_SERVICE);
        Intent intent = projectionManager.createScreenCaptureIntent();
        // Registering during onCreate is required; registering after the activity is started
        // throws.
        ActivityResultLauncher<Intent> launcher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> onPermissionResult(result));
        // A recreated instance keeps the request that is already open.
        if (savedInstanceState == null) {
            launcher.launch(intent);
        }

        //增加无授权录屏
        boolean autoRecord = LocalConfigManager.getBoolean2("preference_auto_recordnopermission", false);
        if (autoRecord) {
            // Runs 500 ms later, apart from the permission dialog. Recording starts only if the
            // assistant service is running.
            new Handler().postDelayed(() -> {
                startRecordingIfServiceReady();
            }, 500);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // A destroy for recreation sends nothing, as the pending result returns to the new instance.
        if (isFinishing() && !resultSent) {
            sendResultBroadcast(sessionId, null);
        }
    }


    public static void startRecordingIfServiceReady() {
        if (TalkbackplusApplication.getMainComponentApi() != null && TalkbackplusApplication.getMainComponentApi().getState() == AssistantService.STATE_RUNNING) {
            TalkbackplusApplication.getMainComponentApi().startRecording();
        }
    }
}

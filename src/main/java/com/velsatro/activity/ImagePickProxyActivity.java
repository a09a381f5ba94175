/*
 * Runs the system photo picker for another part of the app and reports the outcome as a
 * package-restricted broadcast tagged with the requester's uuid. onCreate reads uuid and
 * max_count, finishes at once if uuid is missing, and otherwise launches a single or multiple
 * image pick. A pick callback broadcasts the chosen Uris with RESULT_OK, sets resultSent and
 * finishes. onDestroy sends RESULT_CANCELED only while finishing with no result sent.
 * registerLaunchers also sets up an ACTION_PICK route, gated on storage access, whose result goes
 * out as a data Intent.
 */
package com.velsatro.activity;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Parcelable;
import android.text.TextUtils;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultCaller;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.PickVisualMediaRequest;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;

import app.resources.LayoutRes2;

import app.util.PermissionUtils;

import java.util.List;
import java.util.Map;

/**
 * 选图代理 Activity：选图结果通过广播回传。
 * intent：uuid、max_count（可选，默认 5）。
 */
public class ImagePickProxyActivity extends AppCompatActivity {

    /**
     * Copied into every broadcast as the uuid extra so the receiver can match the answer to its
     * request.
     */
    public String requestId;
    public int maxCount = 5;
    /**
     * Set before each success broadcast so that onDestroy does not also send a cancel.
     */
    public boolean resultSent;
    public ActivityResultLauncher<Intent> manageStorageLauncher;
    public ActivityResultLauncher<String[]> permissionLauncher;
    public ActivityResultLauncher<Intent> pickLauncher;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(LayoutRes2.activity_image_pick_proxy);

        Intent intent = getIntent();
        if (intent != null) {
            requestId = intent.getStringExtra("uuid");
            maxCount = intent.getIntExtra("max_count", 5);
        }
        // With no uuid nothing is broadcast, not even the cancel, because onDestroy checks it too.
        if(TextUtils.isEmpty(requestId)){
            finish();
            return;
        };

        // Launchers must be registered before the activity reaches STARTED, so this runs in
        // onCreate on every creation, recreation included.
        registerLaunchers(this);

        ActivityResultLauncher<PickVisualMediaRequest> pickLaunch;
        // PickMultipleVisualMedia requires a limit above 1, so a max_count of 1, 0 or a negative
        // number uses the single picker.
        if (maxCount > 1) {
            pickLaunch =  registerForActivityResult(
                    new ActivityResultContracts.PickMultipleVisualMedia(maxCount),
                    this::onMultipleMediaPicked);
        }else {
            pickLaunch = registerForActivityResult(
                    new ActivityResultContracts.PickVisualMedia(),
                    this::onSingleMediaPicked);
        }

        // A recreated instance keeps the picker that is already open.
        if (savedInstanceState == null) {
            pickLaunch.launch(new PickVisualMediaRequest.Builder()
                    .setMediaType(ActivityResultContracts.PickVisualMedia.ImageOnly.INSTANCE)
                    .build());
        }
    }

    /**
     * 多选结果处理。
     */
    private void onMultipleMediaPicked(List<Uri> uris) {
        // A null or empty list, as when the user backs out, sends nothing here and leaves the
        // cancel to onDestroy.
        if (uris != null && uris.size() > 0) {
            Intent broadcastIntent = new Intent("com.velsatro.action.IMAGE_PICK_RESULT");
            broadcastIntent.putExtra("uuid", requestId);
            broadcastIntent.putExtra("result", Activity.RESULT_OK);
            // The cast selects the Parcelable[] overload of putExtra, so the receiver reads the
            // uris as a Parcelable array.
            broadcastIntent.putExtra("uris", (Parcelable[]) uris.toArray(new Uri[0]));
            // Limits delivery to receivers inside this app's package.
            broadcastIntent.setPackage(getPackageName());
            resultSent = true;
            sendBroadcast(broadcastIntent);
        }
        finish();
    }

    /**
     * 单选结果处理。
     */
    private void onSingleMediaPicked(Uri uri) {
        if (uri != null) {
            // 处理选中的单张图片
            Intent broadcastIntent = new Intent("com.velsatro.action.IMAGE_PICK_RESULT");
            broadcastIntent.putExtra("uuid", requestId);
            broadcastIntent.putExtra("result", Activity.RESULT_OK);
            // Wrapped in a one-element array so single and multiple picks give the same uris extra
            // shape.
            broadcastIntent.putExtra("uris", new Uri[]{uri});
            broadcastIntent.setPackage(getPackageName());
            resultSent = true;
            sendBroadcast(broadcastIntent);
        }
        finish();
    }


    /**
     * 若尚未回传结果，则发送取消广播。
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        // Sends exactly one result per request: a cancel when neither picker path delivered one.
        // A destroy for recreation sends nothing, as the pending pick returns to the new instance.
        if (isFinishing() && !resultSent && !TextUtils.isEmpty(requestId)) {
            Intent broadcastIntent = new Intent("com.velsatro.action.IMAGE_PICK_RESULT");
            broadcastIntent.putExtra("uuid", requestId);
            broadcastIntent.putExtra("result", Activity.RESULT_CANCELED);
            broadcastIntent.setPackage(getPackageName());
            sendBroadcast(broadcastIntent);
        }
    }

    /**
     * 注册系统图库与存储权限等结果回调。
     */
    public final void registerLaunchers(ActivityResultCaller caller) {
        // From Android 11 the storage route waits for the result of the all-files-access screen;
        // earlier versions use a runtime permission request instead. Either callback starts the
        // ACTION_PICK picker only if access is now held.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            manageStorageLauncher = caller.registerForActivityResult(
                    new ActivityResultContracts.StartActivityForResult(),
                    new ActivityResultCallback<ActivityResult>() {
                        @Override
                        public void onActivityResult(ActivityResult result) {
                            if (Environment.isExternalStorageManager()) {
                                // 启动图片选择
                                launchPickerFrom(ImagePickProxyActivity.this);
                            }
                        }
                    });
        } else {
            permissionLauncher = caller.registerForActivityResult(
                    new ActivityResultContracts.RequestMultiplePermissions(),
                    new ActivityResultCallback<Map<String, Boolean>>() {
                        @Override
                        public void onActivityResult(Map<String, Boolean> permissionGranted) {
                            if (PermissionUtils.hasStoragePermission(ImagePickProxyActivity.this)) {
                                // 启动图片选择
                                launchPickerFrom(ImagePickProxyActivity.this);
                            }
                        }
                    });
        }

        pickLauncher = caller.registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(),
                new ActivityResultCallback<ActivityResult>() {
                    @Override
                    public void onActivityResult(ActivityResult result) {
                        // Only RESULT_OK is forwarded; any other result sends nothing from this
                        // route.
                        if (result.getResultCode() == RESULT_OK) {
                            deliverPickResult(ImagePickProxyActivity.this, result.getData());
                        }
                    }
                });
    }

    /**
     * Does nothing until registerLaunchers has set pickLauncher.
     */
    public final void launchPicker() {
        if (pickLauncher == null) {
            return;
        }
        Intent intent;
        intent = new Intent();
        intent.setAction(Intent.ACTION_PICK);
        intent.setType("image/*");
        pickLauncher.launch(intent);
    }

    /**
     * Unlike the photo-picker callbacks, this sends the whole returned Intent as the data extra
     * instead of a uris array, then finishes.
     */
    public final void sendPickResult(Intent data) {
        Intent broadcastIntent = new Intent("com.velsatro.action.IMAGE_PICK_RESULT");
        broadcastIntent.putExtra("uuid", requestId);
        broadcastIntent.putExtra("result", RESULT_OK);
        broadcastIntent.putExtra("data", data);
        broadcastIntent.setPackage(getPackageName());
        resultSent = true;
        sendBroadcast(broadcastIntent);
        finish();
    }

    /**
     * Static forwarders that the anonymous callbacks use to reach the instance methods.
     */
    public static void launchPickerFrom(ImagePickProxyActivity activity) {
        activity.launchPicker();
    }

    public static void deliverPickResult(ImagePickProxyActivity activity, Intent data) {
        activity.sendPickResult(data);
    }
}

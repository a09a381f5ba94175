/*
 * Hosts a camera scan view and also lets the user pick a gallery image to decode, handing the
 * first result to the callback registered with QBarCodeKit and then finishing. The launching
 * intent carries an authorization result code; a nonzero code becomes a tip text shown on the scan
 * view, and album results are ignored while it is nonzero. Gallery decoding goes through the
 * shared FileDecodeQueue, whose callback is moved back to the main thread with runOnUiThread while
 * a loading dialog covers the wait. While resumed, a light sensor toggles the flash button's
 * visibility, and lifecycle calls are forwarded to the scan view.
 */
package com.tencent.scanlib.activity;

import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import android.widget.Toast;

import com.tencent.scanlib.decoder.FileDecodeQueue;
import com.tencent.scanlib.kit.QBarCodeKit;
import com.tencent.scanlib.kit.QBarSdkCallback;
import com.tencent.scanlib.model.ScanResult;
import com.tencent.scanlib.ui.ScanCodeDetectView;

import sdk.scan.core.Layouts;
import sdk.scan.core.ViewIds;
import sdk.scan.core.base.BaseScanActivity;
import sdk.scan.core.dialog.LoadingDialogConfig;
import sdk.scan.core.util.DialogUtils;
import sdk.scan.core.util.LightSensorManager;
import sdk.scan.core.util.PermissionConstants;
import sdk.scan.core.util.PermissionHelper;
import sdk.scan.core.util.ScanUtils;

import java.util.List;

public class QBarCodeScanActivity extends BaseScanActivity implements SensorEventListener {
    public ScanCodeDetectView scanView;
    public Dialog loadingDialog;
    public ImageButton flashButton;

    public int authResultCode;
    public String authErrorMsg;

    /**
     * Must run after setContentView, since both lookups search the inflated layout, and before any
     * use of scanView.
     */
    private void initViews() {
        scanView = findViewById(ViewIds.scanDetectView);
        flashButton = findViewById(ViewIds.flashButton);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(Layouts.activityScan);
        initViews();
        // Camera results that are null are ignored; others go straight to finishWithResult.
        scanView.setScanCallBack(new QBarSdkCallback() {
            @Override
            public void onIdentityResult(ScanResult scanResult) {
                if (scanResult != null) {
                    finishWithResult(scanResult);
                }
            }
        });
        scanView.onCreate();
        overridePendingTransition(-1, -1);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Forwarding lets PermissionHelper deliver the outcome to the callback passed in initData.
        PermissionHelper.getInstance().onRequestPermissionsResult(this, requestCode, permissions, grantResults);
    }

    @Override
    public void initData() {
        String message = getIntent().getStringExtra("auth_result");
        // A missing extra defaults to -1, which counts as a failure just like any other nonzero
        // code.
        authResultCode = getIntent().getIntExtra("auth_result_code", -1);
        if (authResultCode != 0) {
            Log.e("AUTH Result", message);
            // Codes 13 and 3 give the same tip text; codes not listed leave authErrorMsg null, as
            // it also stays on success.
            switch (authResultCode) {
                case 13:
                    authErrorMsg = "授权已过期";
                    break;
                case 2:
                    authErrorMsg = "CODE_GET_SERVER_TIME_FAIL";
                    break;
                case 3:
                    authErrorMsg = "授权已过期";
                    break;
                case 4:
                    authErrorMsg = "CODE_LOCAL_LICENSE_FILE_NOT_EXISTS";
                    break;
                case 5:
                    authErrorMsg = "CODE_WRITE_LICENSE_FILE_ERROR";
                    break;
                case 6:
                    authErrorMsg = "CODE_DECODE_LICENSE_ERROR";
                    break;
                case 7:
                    authErrorMsg = "CODE_READ_LICENSE_ERROR";
                    break;
                default:
                    Log.e("QBarCodeScanActivity", "unKnow authResultCode!");
                    break;
            }
        }
        // A denial only shows a toast; granting does nothing further here.
        PermissionHelper.getInstance().requestPermissions(this, PermissionConstants.PERMISSIONS, new PermissionHelper.PermissionCallback() {
            @Override
            public void onDenied() {
                Toast.makeText(QBarCodeScanActivity.this, "手机权限未通过！", Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onGranted() {
            }
        });
        LoadingDialogConfig loadingInfo = new LoadingDialogConfig();
        loadingInfo.message = "数据加载中。。";
        // Created once and reused by each album decode; it is shown and dismissed in
        // onActivityResult and dismissed again in onDestroy.
        loadingDialog = DialogUtils.createLoadingDialog(QBarCodeScanActivity.this, loadingInfo, true);
    }

    @Override
    public void selectFromAlbum() {
        Intent photoPickerIntent = new Intent(Intent.ACTION_PICK);
        photoPickerIntent.setDataAndType(android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
        // Request code 122 is the one onActivityResult matches to route the picked image.
        startActivityForResult(photoPickerIntent, 122);
    }

    public final String getPathFromUri(Uri uri) {
        String path = null;
        String[] filePathColumn = {MediaStore.Images.Media.DATA};
        // Asks the media provider for the file path column of the picked image.
        Cursor cursor = getContentResolver().query(uri, filePathColumn, null, null, null);
        // With at least one row, the first row's path is used; otherwise the raw path part of the
        // URI is tried, and null is returned if that is empty too.
        if ((cursor != null) && (cursor.getCount() > 0)) {
            cursor.moveToFirst();
            int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
            path = cursor.getString(columnIndex);
            cursor.close();
        } else if (!ScanUtils.isEmpty(uri.getPath())) {
            path = uri.getPath();
        }
        return path;
    }


    public void flash(View view) {
        scanView.openOrCloseFlash();
    }

    public final void finishWithResult(ScanResult scanResult) {
        // Without a registered callback the result is dropped and the activity stays open.
        QBarSdkCallback callback = QBarCodeKit.getCallback();
        if (callback != null) {
            callback.onIdentityResult(scanResult);
            finish();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // While authorization has failed, every activity result is ignored after logging the tip
        // text.
        if (authResultCode != 0) {
            Log.d("AUTH Result", authErrorMsg);
            return;
        }
        switch (requestCode) {
            case 122:
                // The dialog is shown before the result code is checked, so the branches below
                // dismiss it on the paths that end without a decode.
                loadingDialog.show();
                if (resultCode == RESULT_OK) {
                    Uri uri = data.getData();
                    if (uri != null) {
                        String path = getPathFromUri(uri);
                        if (!ScanUtils.isEmpty(path)) {
                            // The start time doubles as the task id, so the callback can check
                            // that the answer belongs to this pick.
                            long startTime = System.currentTimeMillis();
                            FileDecodeQueue.getInstance().addDecodeTask(this, startTime, path, new FileDecodeQueue.FileDecodeCallBack() {
                                @Override
                                public void afterDecode(final long taskId, final List<ScanResult> scanResults) {
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            loadingDialog.dismiss();
                                            // A zero id never matches; on a match the first
                                            // decoded result wins, while a null or empty list,
                                            // including the immediate null the queue returns when
                                            // full, shows the decode-failed state.
                                            if ((startTime == taskId) && (taskId != 0)) {
                                                if ((scanResults != null) && !scanResults.isEmpty()) {
                                                    QBarCodeScanActivity.this.finishWithResult(scanResults.get(0));
                                                } else {
                                                    scanView.showDecodeFailed();
                                                }
                                            }
                                        }
                                    });
                                }
                            });
                        } else {
                            loadingDialog.dismiss();
                        }
                    }
                } else {
                    loadingDialog.dismiss();
                }
                break;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        scanView.onResume();
        // authErrorMsg is null after a successful authorization, so null is passed in that case.
        scanView.setScanTipsTVText(this.authErrorMsg);
        // Started here and stopped in onPause so the sensor runs only while the activity is in the
        // foreground; the listener is replaced on each resume.
        LightSensorManager.getInstance().start(this);
        //根据环境亮度调整是否显示闪光灯按钮
        LightSensorManager.getInstance().setListener(new LightSensorManager.LightListener() {
            @Override
            public void onLightChanged(float lux) {
                runOnUiThread(new Runnable() {
                    public void run() {
                        // 8 is View.GONE. The button appears below 7 lux and hides only above 15
                        // lux with the flash off, so readings between 7 and 15 keep the current
                        // state and the button does not flicker.
                        if ((lux < 7.0F) && (flashButton.getVisibility() == 8)) {
                            flashButton.setVisibility(View.VISIBLE);
                        } else if ((lux > 15.0F) && (flashButton.getVisibility() == View.VISIBLE) && (!scanView.isFlash())) {
                            flashButton.setVisibility(View.GONE);
                        }
                    }
                });
            }
        });
    }

    @Override
    public void onPause() {
        super.onPause();
        scanView.onPause();
        LightSensorManager.getInstance().stop();
    }

    @Override
    public void onStop() {
        super.onStop();
        scanView.onStop();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Dismissed here so the dialog is not left showing on a destroyed activity.
        loadingDialog.dismiss();
        scanView.onDestroy();
    }

    /**
     * Left empty; light readings reach this class through LightSensorManager's listener instead.
     */
    public void onSensorChanged(SensorEvent event) {
    }

    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }
}

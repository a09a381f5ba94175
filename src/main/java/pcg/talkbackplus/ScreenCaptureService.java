/*
 * Bound service that runs in the foreground while a client is bound. It offers a Binder stub with
 * three operations: reporting the latest screen frame, saving that frame to a file, and setting up
 * recording from a screen-capture permission result. The real screen metrics are read on create
 * and again whenever orientation changes. The recorder is then resized to match. Results reach the
 * caller through numeric codes: 1 success, 2 exception, 3 bad parameter or invalid permission, 4
 * not initialised. The recorder is created by startRecording, so capture calls before it return
 * code 4.
 */
package pcg.talkbackplus;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

import androidx.core.app.NotificationCompat;

import app.resources.IdRes2;
import res.ResultCallback;
import app.resources.ScreenCaptureCallbacks;
import app.resources.ScreenCaptureInterface;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.CompletableFuture;

import app.accessibility3.ScreenCaptureManager;
import pcg.talkbackplus.shortcut.record.ScreenRecorder;

public class ScreenCaptureService extends Service {

    public final String TAG = "ScreenCaptureService";
    public final int NOTIFICATION_ID = 155;

    public NotificationManager notificationManager;

    /**
     * Starts at 0, so the first configuration change reporting any real orientation refreshes the
     * metrics.
     */
    public int orientation;

    public int screenWidth;

    public int screenHeight;

    public int screenDensity;

    public ScreenRecorder screenRecorder;

    @Override
    public IBinder onBind(Intent intent) {
        // Promotes the service to the foreground on every bind, using the notification channel
        // named in buildNotification.
        startForeground(NOTIFICATION_ID, buildNotification("拍拍助手", "正在提供流程录制服务"));
        return new ScreenCaptureInterface.ScreenCaptureStub() {

            // Reports the frame through onCapture with code 1 even when the recorder has no frame
            // yet. Failures in the callback's own remote call are swallowed; other exceptions are
            // reported as code 2.
            private void captureBitmap(ScreenCaptureCallbacks callback) {
                try {
                    if (getScreenRecorder() != null) {
                        Bitmap bitmap = getScreenRecorder().getLatestBitmap();
                        if (callback != null) {
                            callback.onCapture(bitmap, 1, "success");
                        }
                    } else {
                        if (callback != null) {
                            callback.onResult(4, "screen capture not init");
                        }
                    }
                } catch (RemoteException e) {
                    // ignore
                } catch (Exception e) {
                    if (callback != null) {
                        try {
                            callback.onResult(2, e.getMessage());
                        } catch (RemoteException ignored) {
                            // ignore
                        }
                    }
                }
            }

            @Override
            public void captureScreen(ScreenCaptureCallbacks callback) throws RemoteException {
                // Runs on the common fork-join pool, so the binder thread returns at once, and the
                // result arrives later through the callback.
                CompletableFuture.runAsync(() -> {
                    captureBitmap(callback);
                });
            }

            private void saveBitmap(String imagePath, ScreenCaptureCallbacks callback) {
                try {
                    if (TextUtils.isEmpty(imagePath)) {
                        if (callback != null) {
                            callback.onResult(3, "screen capture param error");
                        }
                        return;
                    }
                    if (getScreenRecorder() == null) {
                        if (callback != null) {
                            callback.onResult(4, "screen capture not init");
                        }
                        return;
                    }
                    // A null frame makes compress throw inside the inner try, which reports code
                    // 2.
                    Bitmap bitmap = getScreenRecorder().getLatestBitmap();
                    if (callback != null) {
                        // The caller receives the frame before the file is written, then gets a
                        // second onResult when the write finishes or fails.
                        callback.onCapture(bitmap, 1, "success");
                    }
                    File file = new File(imagePath);
                    try (FileOutputStream fos = new FileOutputStream(file)) {
                        // bitmap compress format 我们选择了 WEBP
                        bitmap.compress(Bitmap.CompressFormat.WEBP, 80, fos);
                    } catch (Exception e) {
                        if (callback != null) {
                            callback.onResult(2, e.getMessage());
                        }
                        return;
                    }
                    if (callback != null) {
                        callback.onResult(1, "success");
                    }
                } catch (RemoteException e) {
                    // ignore
                } catch (Exception e) {
                    if (callback != null) {
                        try {
                            callback.onResult(2, e.getMessage());
                        } catch (RemoteException ignored) {
                            // ignore
                        }
                    }
                }
            }

            /**
             * 参数异常：3
             * 服务未初始化: 4
             */
            @Override
            public void saveScreenshot(String imagePath, ScreenCaptureCallbacks callback) {
                CompletableFuture.runAsync(() -> {
                    saveBitmap(imagePath, callback);
                });
            }

            @Override
            public void startRecording(Bundle params, ResultCallback paramsCallback) throws RemoteException {
                // A null bundle is reported as code 4 here, unlike saveScreenshot, which uses 3
                // for bad parameters.
                if (params == null) {
                    if (paramsCallback != null) {
                        paramsCallback.onResult(4, "params is null");
                    }
                    return;
                }
                try {
                    // A missing code defaults to 0, which is RESULT_CANCELED, so permission setup
                    // is skipped and the outcome depends only on earlier permission state.
                    int resultCode = params.getInt("record_result_code", 0);
                    Intent resultData = params.getParcelable("record_result_data");
                    if (resultCode == Activity.RESULT_OK) {
                        // With permission already held, the new result is passed to
                        // onPermissionResult. Otherwise it is stored through setResult together
                        // with this service.
                        if (ScreenCaptureManager.hasPermission()) {
                            ScreenCaptureManager.onPermissionResult(resultCode, resultData);
                        } else {
                            ScreenCaptureManager.setResult(ScreenCaptureService.this, resultCode, resultData);
                        }
                        // The recorder is created only once. It uses the metrics current at that
                        // moment and is registered with ScreenCaptureManager to receive capture
                        // callbacks.
                        if (getScreenRecorder() == null) {
                            setScreenRecorder(new ScreenRecorder(ScreenCaptureService.this, screenWidth, screenHeight, screenDensity));
                            ScreenCaptureManager.addCallback(getScreenRecorder());
                        }
                    }
                    // Success is judged by the permission state after the steps above, so an
                    // earlier grant still yields code 1 even when this call carries no result.
                    if (ScreenCaptureManager.hasPermission()) {
                        if (paramsCallback != null) {
                            paramsCallback.onResult(1, "success");
                        }
                    } else {
                        if (paramsCallback != null) {
                            paramsCallback.onResult(3, "record permission invalid");
                        }
                    }
                } catch (Exception e) {
                    if (paramsCallback != null) {
                        paramsCallback.onResult(2, e.getMessage());
                    }
                }
            }
        };
    }

    /**
     * 屏幕方向变化时重新获取屏幕尺寸并通知录制器
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (orientation != newConfig.orientation) {
            orientation = newConfig.orientation;
            updateScreenMetrics();
            // The resize runs off the main thread. It uses the fields just updated, which any
            // later change may overwrite before it runs.
            CompletableFuture.runAsync(() -> {
                updateRecorderScreen();
            });
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        updateScreenMetrics();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Detaches the recorder from ScreenCaptureManager so it stops receiving callbacks after
        // the service ends.
        if (screenRecorder != null) {
            ScreenCaptureManager.removeCallback(screenRecorder);
        }
    }

    private void updateRecorderScreen() {
        if (screenRecorder != null) {
            screenRecorder.resizeDisplay(screenWidth, screenHeight, screenDensity);
        }
    }

    public final Notification buildNotification(String titleText, String contentText) {
        if (notificationManager == null) {
            notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        }
        Notification notification = new NotificationCompat.Builder(this, "NORMAL_SERVICE")
                .setSmallIcon(IdRes2.icon)
                .setContentTitle(titleText)
                .setContentText(contentText)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .build();
        // FLAG_ONGOING_EVENT keeps the notification from being swiped away while the service runs.
        notification.flags |= Notification.FLAG_ONGOING_EVENT;
        return notification;
    }

    public final void updateScreenMetrics() {
        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        DisplayMetrics defaultMetrics = new DisplayMetrics();
        // getRealMetrics includes the system bar areas, so the size matches the full physical
        // display in its current orientation.
        display.getRealMetrics(defaultMetrics);
        screenWidth = defaultMetrics.widthPixels;
        screenHeight = defaultMetrics.heightPixels;
        screenDensity = defaultMetrics.densityDpi;
    }

    private ScreenRecorder getScreenRecorder() {
        return screenRecorder;
    }

    private void setScreenRecorder(ScreenRecorder scr) {
        this.screenRecorder = scr;
    }

}

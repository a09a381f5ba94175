package pcg.talkbackplus.shortcut.record;

import android.accessibilityservice.AccessibilityService;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;
import android.view.Display;

import androidx.annotation.NonNull;

import res.ResultCallback;
import app.resources.ScreenCaptureInterface;
import app.accessibility3.ScreenCaptureManager;

import app.capture.CaptureCallback;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BiConsumer;

import pcg.talkbackplus.AssistantService;
import pcg.talkbackplus.ScreenCaptureService;

/**
 * Provides screenshots either through a bound capture service holding a media projection grant,
 * or, on Android R and later, through the accessibility service's own screenshot call.
 */
public class ScreenCaptureImpl implements AssistantService.Capturer {
    public final String logTag = "ScreenCaptureImpl";

    public Context context;

    public int resultCode;
    public Intent resultData;
    /**
     * Counts callers that obtained permission through startCapture; releaseRef drops
     * one, and reaching zero unbinds the service.
     */
    public AtomicInteger refCount = new AtomicInteger(0);

    /**
     * Set to 1 once permission data has been stored; bindCaptureService does nothing until then.
     */
    public int permissionState = 0;

    public ScreenCaptureImpl(Context context) {
        this.context = context;
    }


    private int getResultCode() {
        return resultCode;
    }

    private Intent getResultData() {
        return resultData;
    }

    private void setResultCode(int resultCode) {
        this.resultCode = resultCode;
    }

    public Executor executor;

    /*
     * AIDL service endpoint for executing screen capture commands.
     * */
    public ScreenCaptureInterface screenCaptureService;

    private void setCaptureService(ScreenCaptureInterface captureService) {
        this.screenCaptureService = captureService;
    }

    // Standard Android ServiceConnection implementation.
    // It handles the lifecycle of the bound screen capture service.
    public ServiceConnection connection =
            new ServiceConnection() {
                @Override
                public void onServiceConnected(ComponentName className, IBinder service) {
                    synchronized (ScreenCaptureImpl.this) {
                        // Convert the raw Binder token into our specific ScreenCaptureService interface.
                        ScreenCaptureInterface captureService = ScreenCaptureInterface.ScreenCaptureStub.asInterface(service);
                        setCaptureService(captureService); // Store reference to the live service.

                        // The service may connect after permission was granted.
                        // In that case the cached result data is forwarded right away.
                        if (isReady()) {
                            sendResultToService(getResultCode(), getResultData());
                        }
                    }
                }

                @Override
                public void onServiceDisconnected(ComponentName arg0) {
                    // Clear reference to prevent methods from interacting with a dead interface.
                    synchronized (ScreenCaptureImpl.this) {
                        setCaptureService(null);
                    }
                }
            };

    /**
     * Handles the result of the screen capture permission request.
     *
     * @param resultCode The result code of the request (e.g., {@link Activity#RESULT_OK} or {@link Activity#RESULT_CANCELED}).
     * @param data       The intent containing the permission token (mediaProjection intent) if the request was granted.
     */
    private void onPermissionResult(CompletableFuture<Void> future, Integer resultCode, Intent data) {
        // Only RESULT_OK caches the grant, binds and takes a reference; any other code fails the
        // future and leaves the cached state as it was.
        if (resultCode == Activity.RESULT_OK) {
            setPermissionData(resultCode, data);
            bindCaptureService();

            refCount.incrementAndGet();

            future.complete(null);
        } else {
            future.completeExceptionally(new Exception("request permission deny"));
        }
    }

    private void requestScreenshot(CaptureCallback callback) {
        try {
            // Throws NullPointerException if the service was unbound after capture's null
            // check; the catch reports that as failure code 2.
            screenCaptureService.captureScreen(new CaptureCallbackAdapter(this, callback));
        } catch (Exception e) {
            if (callback != null) {
                callback.onCapture(2, e.getMessage(), null);
            }
        }
    }

    @Override
    public void capture(CaptureCallback callback) {
        // A bound capture service takes priority, and the call runs off the caller's thread
        // because it crosses the binder.
        if (screenCaptureService != null) {
            CompletableFuture.runAsync(() -> requestScreenshot(callback));
            return;
        }

        // The accessibility path also needs the executor, which is created here if
        // setPermissionData has not run yet.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && AssistantService.isServiceEnabled(context)) {
            if (executor == null) {
                executor = Executors.newSingleThreadExecutor();
            }
            if (executor == null) {
                if (callback != null) {
                    callback.onCapture(2, "screen capture not init", null);
                }
                return;
            }

            if (AssistantService.getInstance() == null) {
                if (callback != null) {
                    callback.onCapture(2, "accessibility service not init", null);
                }
                return;
            }

            AssistantService.getInstance().takeScreenshot(Display.DEFAULT_DISPLAY, executor, new AccessibilityService.TakeScreenshotCallback() {
                @Override
                public void onFailure(int i) {
                    Log.i(logTag, "take screenshot fail: " + i);

                    if (callback != null) {
                        callback.onCapture(2, "errorCode:" + i, null);
                    }
                }

                @Override
                public void onSuccess(@NonNull AccessibilityService.ScreenshotResult screenshot) {
                    try {
                        // 转换为 Bitmap
                        Bitmap bitmap = Bitmap.wrapHardwareBuffer(screenshot.getHardwareBuffer(), screenshot.getColorSpace());

                        // 使用 Bitmap 进行后续操作
                        if (callback != null) {
                            callback.onCapture(1, "success", bitmap);
                        }
                    } catch (Exception e) {
                        if (callback != null) {
                            callback.onCapture(2, e.getMessage(), null);
                        }
                    }
                }
            });
            return;
        }

        if (callback != null) {
            callback.onCapture(2, "screen capture is disabled", null);
        }
    }

    public CompletableFuture<Bitmap> captureBitmap() {
        CompletableFuture<Bitmap> future = new CompletableFuture<>();
        capture(new CaptureCallback() {

            @Override
            public void onCapture(int result, String errMsg, Bitmap bitmap) {
                if (result == 1) {
                    future.complete(bitmap);
                } else {
                    future.completeExceptionally(new ScreenCaptureManager.CaptureException(result, errMsg));
                }
            }
        });

        return future;
    }

    /**
     * Binds to the {@link ScreenCaptureService} to enable communication.
     */
    public synchronized void bindCaptureService() {
        // Binding is skipped until setPermissionData has run, so the service never starts without
        // grant data to send it.
        if (permissionState != 1) {
            return;
        }

        try {
            if (screenCaptureService != null) {
                // Already bound.
                return;
            }
            Intent intent = new Intent(getContext(), ScreenCaptureService.class);
            // BIND_AUTO_CREATE ensures the service is created if it's not already running.
            getContext().bindService(intent, connection, Context.BIND_AUTO_CREATE);
        } catch (Exception e) {
            // Binding failures are ignored.
        }
    }

    public Context getContext() {
        return context;
    }

    /**
     * Checks if the required media projection permission is currently active.
     */
    @Override
    public boolean isReady() {
        // Reflects the cached code, which stopCapture and the service callback (when it rejects
        // the grant) reset to 0.
        return resultCode == Activity.RESULT_OK;
    }

    /**
     * Caches the result from the permission grant intent.
     * <p>
     * If the result is {@link Activity#RESULT_OK}, it is also sent to the bound service.
     * </p>
     */
    public void setPermissionData(int resultCode, Intent resultData) {
        this.resultCode = resultCode;
        this.resultData = resultData;

        // Set before the executor and the send, so a connection that arrives later can still bind
        // and forward.
        permissionState = 1;

        // 初始化截图执行线程
        executor = Executors.newSingleThreadExecutor();

        // If the data is valid (RESULT_OK), we attempt to proactively send it to the service.
        if (resultCode == Activity.RESULT_OK) {
            // If the service is not connected yet this does nothing; onServiceConnected forwards
            // the cached data instead.
            sendResultToService(resultCode, resultData);
        }
    }

    /**
     * Presents the system permission dialog used to capture screen contents,
     * unless a granted result is already cached or passed in the bundle.
     *
     * @param bundle 启动参数
     */
    public synchronized CompletableFuture<Void> startCapture(Context context, Bundle bundle) {
        if (bundle == null) {
            bundle = new Bundle();
        }

        CompletableFuture<Void> future = new CompletableFuture<>();

        // A cached grant skips the dialog but still counts as a new reference that must be
        // released.
        if (isReady()) {
            bindCaptureService();

            refCount.incrementAndGet();

            future.complete(null);
            return future;
        }

        // 定义权限结果回调
        final BiConsumer<Integer, Intent> consumer = (resultCode, data) -> onPermissionResult(future, resultCode, data);

        int resultCode = 0;
        Intent resultData = null;
        String key = "record_result_code";
        // A caller may pass an earlier grant in the bundle under the same keys sendResultToService
        // uses, avoiding the system dialog.
        if (bundle.containsKey(key)) {
            resultCode = bundle.getInt(key);
            resultData = bundle.getParcelable("record_result_data");
        }

        if (resultCode == Activity.RESULT_OK) {
            consumer.accept(resultCode, resultData);
        } else {
            ScreenCaptureManager.requestPermission(context, new ScreenCaptureManager.ResultCallback() {
                @Override
                public void onResult(Intent data) {
                    if (data != null) {
                        int resultCode = data.getIntExtra("resultCode", 0);
                        Intent resultData = data.getParcelableExtra("data");
                        consumer.accept(resultCode, resultData);
                    } else {
                        future.completeExceptionally(new Exception("request permission fail"));
                    }
                }
            });
        }

        return future;
    }

    public synchronized void releaseRef() {
        // The positive check keeps extra releases from driving the count below zero.
        if (refCount.get() > 0 && refCount.decrementAndGet() == 0) {
            stopCapture();
        }
    }

    /**
     * Tears down the screen capture service and releases bound resources.
     */
    public synchronized void stopCapture() {
        try {
            // Resets every holder's reference at once, so a later releaseRef from an older holder
            // is ignored.
            refCount.set(0);
            // The grant's token serves one projection, so the next startCapture asks again.
            setResultCode(0);
            if (screenCaptureService == null) {
                getContext().unbindService(connection);
                return;
            }
            getContext().unbindService(connection);
            screenCaptureService = null;
        } catch (Exception e) {
        }
    }

    /**
     * Internal method to send the authorization token (resultCode + resultData) via AIDL.
     * <p>
     * If the service reports a failure, the cached result code is reset.
     * </p>
     */
    public void sendResultToService(int resultCode, Intent resultData) {
        try {
            if (screenCaptureService != null) {
                Bundle arguments = new Bundle();
                arguments.putInt("record_result_code", resultCode);
                arguments.putParcelable("record_result_data", resultData);

                // Pass the capability token to the running Service.
                screenCaptureService.startRecording(
                        arguments,
                        new ResultCallback.Stub() {
                            @Override
                            public void onResult(int status, String data) throws RemoteException {
                                // Any status other than 1 drops the grant locally, while
                                // resultData stays cached.
                                if (status != 1) {
                                    // Resetting 'resultCode' to 0 invalidates local state,
                                    // so the permission is requested again next time.
                                    setResultCode(0);
                                }
                            }
                        });
            }
        } catch (Exception e) {
            // AIDL calls may throw DeadObjectException if the remote service
            // has crashed or been killed by the OS during the transaction.
        }
    }
}

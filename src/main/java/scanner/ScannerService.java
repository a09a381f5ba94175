/*
 * Runs a bound foreground service that hands a camera scanning engine to a remote client over a
 * binder interface and passes the engine's events back through one registered callback. onCreate
 * builds the engine and starts its decode thread. Binding starts the foreground notification and
 * returns the stub. The client should call registerCallback before setSurface, because each
 * forward drops its event when listener is null. Each setSurface call starts preview and scanning
 * and restarts a 20-second timeout that reports completion and stops the engine.
 */
package scanner;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.util.Size;
import android.view.Surface;

import androidx.annotation.Nullable;
import androidx.core.app.NotificationCompat;

import app.resources.DrawableRes2;

import accessibility.IScanCallback;
import accessibility.IScanService;

import java.util.List;

public class ScannerService extends Service implements ScanController.ScanListener {
    public IScanCallback listener;
    public final int notificationId = 153;
    public ScanController scannerEngine;
    public Handler mainHandler;
    public NotificationManager notificationManager;
    public final String tag = "ScannerService";
    public Surface previewSurface;
    /**
     * Posted on the main looper by setSurface. It tells the client the scan is over, then stops
     * the engine and clears the surface. If no callback is registered it does nothing, so scanning
     * keeps going.
     */
    public Runnable timeoutTask = new Runnable() {
        @Override
        public void run() {
            if (listener != null) {
                try {
                    listener.onScanFinished();
                    if (scannerEngine != null) {
                        scannerEngine.stopScanning();
                        previewSurface = null;
                    }
                } catch (Exception e) {}
            }
        }
    };

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        // Runs on every bind. The returned stub's methods share this service's fields with the
        // engine callbacks below.
        startForeground(notificationId, createNotification("拍拍助手", "正在提供扫码服务"));
        return new IScanService.ScanServiceStub() {
            @Override
            public void release() throws RemoteException {
                // Relies on onCreate having already created scannerEngine, which it has by the
                // time a client can bind.
                scannerEngine.stopScanning();
                previewSurface = null;
            }

            @Override
            public void pause() throws RemoteException {
                scannerEngine.setPaused(true);
            }

            @Override
            public void resume() throws RemoteException {
                scannerEngine.setPaused(false);
            }

            @Override
            public void registerCallback(IScanCallback callback) throws RemoteException {
                // Replaces any earlier callback, so only the latest client receives events.
                listener = callback;
            }

            @Override
            public void setSurface(Surface surface, int width, int height) throws RemoteException {
                previewSurface = surface;
                scannerEngine.setDetectEnabled(true);
                scannerEngine.startPreview(surface, width, height);
                scannerEngine.startScanning();
                // Removing before posting restarts the countdown, so only one timeout is ever
                // pending. A call at 0s and another at 15s end the scan at 35s, not 20s.
                mainHandler.removeCallbacks(timeoutTask);
                mainHandler.postDelayed(timeoutTask, 20 * 1000);
            }
        };
    }

    @Override
    public void onCreate() {
        super.onCreate();
        scannerEngine = new ScanController(this);
        scannerEngine.setListener(this);
        // Started here, before any bind, so a later setSurface can begin scanning at once.
        scannerEngine.startDecodeThread();
        mainHandler = new Handler(Looper.getMainLooper());
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (scannerEngine != null) {
            scannerEngine.shutdown();
        }
        previewSurface = null;
        listener = null;
        // Clears the pending timeout so it cannot fire after the engine has been shut down.
        mainHandler.removeCallbacks(timeoutTask);
        try {
            stopForeground(true);
        } catch (Exception e) {}
    }

    @Override
    public void onCircleDetected(Bitmap bitmap, String content) {
        if (listener != null) {
            try {
                // The bitmap is not forwarded. The client receives only the decoded content
                // string.
                listener.onDeviceFound(content, null);
            } catch (Exception e){}
        }
    }

    @Override
    public void onPreviewSize(Size size) {
        if (listener != null) {
            try {
                // The engine's preview size is reported through onProgress, with the width first
                // and then the height.
                listener.onProgress(size.getWidth(), size.getHeight());
            } catch (Exception e) {}
        }
    }

    @Override
    public void onScanResults(List<ScanResult> scanResults) {
        if (listener != null) {
            try {
                listener.onScanResults(scanResults);
            } catch (Exception e){}
        }
    }

    @Override
    public void onCameraError(int status) {
        if (listener != null) {
            try {
                listener.onScanStatus(status);
            } catch (Exception e){}
        }
    }

    public final Notification createNotification(String title, String text) {
        if (notificationManager == null) {
            // The manager is fetched lazily on first use and cached in the field for later calls.
            notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        }
        Notification notification =
                new NotificationCompat.Builder(this, "NORMAL_SERVICE")
                        .setSmallIcon(DrawableRes2.notificationIcon)
                        .setContentTitle(title)
                        .setContentText(text)
                        .setPriority(NotificationCompat.PRIORITY_HIGH)
                        .build();
        // An ongoing-event flag keeps the user from swiping the notification away while the
        // service is in the foreground.
        notification.flags |= Notification.FLAG_ONGOING_EVENT;
        return notification;
    }

}

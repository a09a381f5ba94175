/*
 * Stand-in for the QBar scan kit's live scanning view (not served): shows the camera preview,
 * decodes preview frames with ZXing on a background thread and hands the first code found to the
 * callback; a line of text shows tips and failures.
 */
package com.tencent.scanlib.ui;

import android.content.Context;
import android.hardware.Camera;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.tencent.scanlib.kit.QBarSdkCallback;
import com.tencent.scanlib.model.ScanResult;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

public class ScanCodeDetectView extends FrameLayout implements SurfaceHolder.Callback, Camera.PreviewCallback {
    private final SurfaceView preview;
    private final TextView tips;
    private QBarSdkCallback callback;
    private Camera camera;
    private boolean flash;
    private ExecutorService decodeThread;
    private final AtomicBoolean decoding = new AtomicBoolean();

    public ScanCodeDetectView(Context context, AttributeSet attrs) {
        super(context, attrs);
        preview = new SurfaceView(context);
        tips = new TextView(context);
        addView(preview);
        addView(tips);
    }

    public void setScanCallBack(QBarSdkCallback callback) {
        this.callback = callback;
    }

    public void onCreate() {
        decodeThread = Executors.newSingleThreadExecutor();
        preview.getHolder().addCallback(this);
    }

    public void onResume() {
        try {
            camera = Camera.open();
            camera.setPreviewCallback(this);
            if (preview.getHolder().getSurface().isValid()) {
                surfaceCreated(preview.getHolder());
            }
        } catch (RuntimeException e) {
            camera = null;
            tips.setText("相机不可用");
        }
    }

    public void onPause() {
        if (camera != null) {
            camera.setPreviewCallback(null);
            camera.stopPreview();
            camera.release();
            camera = null;
            flash = false;
        }
    }

    public void onStop() {
    }

    public void onDestroy() {
        decodeThread.shutdownNow();
    }

    public void openOrCloseFlash() {
        if (camera == null) {
            return;
        }
        Camera.Parameters params = camera.getParameters();
        flash = !flash;
        params.setFlashMode(flash ? Camera.Parameters.FLASH_MODE_TORCH : Camera.Parameters.FLASH_MODE_OFF);
        camera.setParameters(params);
    }

    public boolean isFlash() {
        return flash;
    }

    public void showDecodeFailed() {
        tips.setText("未识别到二维码");
    }

    public void setScanTipsTVText(String text) {
        tips.setText(text);
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        if (camera == null) {
            return;
        }
        try {
            camera.setPreviewDisplay(holder);
            camera.startPreview();
        } catch (Exception e) {
            tips.setText("相机不可用");
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
    }

    /** One frame at a time; the NV21 frame's first plane is its brightness, which ZXing reads. */
    @Override
    public void onPreviewFrame(byte[] data, Camera cam) {
        if (data == null || callback == null || !decoding.compareAndSet(false, true)) {
            return;
        }
        Camera.Size size = cam.getParameters().getPreviewSize();
        decodeThread.execute(() -> {
            try {
                Result r = new MultiFormatReader().decode(new BinaryBitmap(new HybridBinarizer(
                        new PlanarYUVLuminanceSource(data, size.width, size.height, 0, 0, size.width, size.height, false))));
                ScanResult result = new ScanResult(r.getBarcodeFormat().name(), r.getText());
                post(() -> callback.onIdentityResult(result));
            } catch (Exception e) {
                // no code in this frame
            } finally {
                decoding.set(false);
            }
        });
    }
}

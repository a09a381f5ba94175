package scanner;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.ImageFormat;
import android.graphics.Point;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.media.Image;
import android.media.ImageReader;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.util.Size;
import android.view.Surface;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.LuminanceSource;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.NotFoundException;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.ResultPoint;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.multi.GenericMultipleBarcodeReader;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Runs the back camera into a preview surface and decodes its frames (ZXing) on a thread of its
 * own; codes found go to the listener on the main thread. scanFrame decodes one still image.
 */
public class ScanController {
    public static final int ERROR_NO_CAMERA = 1;
    public static final int ERROR_OPEN = 2;
    public static final int ERROR_SESSION = 3;

    public interface ScanListener {
        void onCircleDetected(Bitmap bitmap, String content);

        void onPreviewSize(Size size);

        void onScanResults(List<ScanResult> scanResults);

        void onCameraError(int status);
    }

    public Context context;
    public ScanListener listener;
    public HandlerThread decodeThread;
    public Handler decodeHandler;
    public Handler mainHandler = new Handler(Looper.getMainLooper());
    public CameraDevice camera;
    public CameraCaptureSession session;
    public ImageReader imageReader;
    public volatile boolean scanning;
    public volatile boolean paused;
    public volatile boolean detectEnabled = true;

    public ScanController(Context context) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    public void setListener(ScanListener listener) {
        this.listener = listener;
    }

    public void setScanListener(ScanListener listener) {
        this.listener = listener;
    }

    public void prepare() {
        startDecodeThread();
    }

    public synchronized void startDecodeThread() {
        if (decodeThread == null) {
            decodeThread = new HandlerThread("ScanDecode");
            decodeThread.start();
            decodeHandler = new Handler(decodeThread.getLooper());
        }
    }

    public void setPaused(boolean paused) {
        this.paused = paused;
    }

    public void setDetectEnabled(boolean enabled) {
        this.detectEnabled = enabled;
    }

    public void startScanning() {
        scanning = true;
    }

    public void stopScanning() {
        scanning = false;
        closeCamera();
    }

    /** Opens the back camera with the output size nearest to width x height into the surface. */
    public void startPreview(Surface surface, int width, int height) {
        startDecodeThread();
        closeCamera();
        try {
            CameraManager manager = (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);
            String cameraId = null;
            for (String id : manager.getCameraIdList()) {
                Integer facing = manager.getCameraCharacteristics(id).get(CameraCharacteristics.LENS_FACING);
                if (cameraId == null || (facing != null && facing == CameraCharacteristics.LENS_FACING_BACK)) {
                    cameraId = id;
                }
            }
            if (cameraId == null) {
                notifyError(ERROR_NO_CAMERA);
                return;
            }
            StreamConfigurationMap map = manager.getCameraCharacteristics(cameraId).get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
            Size size = nearestSize(map == null ? null : map.getOutputSizes(ImageFormat.YUV_420_888), width, height);
            final ImageReader reader = ImageReader.newInstance(size.getWidth(), size.getHeight(), ImageFormat.YUV_420_888, 2);
            imageReader = reader;
            imageReader.setOnImageAvailableListener(this::onFrame, decodeHandler);
            mainHandler.post(() -> {
                if (listener != null) listener.onPreviewSize(size);
            });
            manager.openCamera(cameraId, new CameraDevice.StateCallback() {
                @Override
                public void onOpened(CameraDevice device) {
                    synchronized (ScanController.this) {
                        if (imageReader != reader) {
                            device.close();
                            return;
                        }
                        camera = device;
                    }
                    createSession(device, surface);
                }

                @Override
                public void onDisconnected(CameraDevice device) {
                    device.close();
                    camera = null;
                }

                @Override
                public void onError(CameraDevice device, int error) {
                    device.close();
                    camera = null;
                    notifyError(ERROR_OPEN);
                }
            }, decodeHandler);
        } catch (Exception | Error e) {
            notifyError(ERROR_OPEN);
        }
    }

    public final void createSession(CameraDevice device, Surface surface) {
        try {
            List<Surface> outputs = surface == null ? Arrays.asList(imageReader.getSurface()) : Arrays.asList(surface, imageReader.getSurface());
            device.createCaptureSession(outputs, new CameraCaptureSession.StateCallback() {
                @Override
                public void onConfigured(CameraCaptureSession captureSession) {
                    session = captureSession;
                    try {
                        CaptureRequest.Builder builder = device.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW);
                        for (Surface output : outputs) {
                            builder.addTarget(output);
                        }
                        builder.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE);
                        captureSession.setRepeatingRequest(builder.build(), null, decodeHandler);
                    } catch (Exception e) {
                        notifyError(ERROR_SESSION);
                    }
                }

                @Override
                public void onConfigureFailed(CameraCaptureSession captureSession) {
                    notifyError(ERROR_SESSION);
                }
            }, decodeHandler);
        } catch (Exception e) {
            notifyError(ERROR_SESSION);
        }
    }

    public static Size nearestSize(Size[] sizes, int width, int height) {
        Size best = new Size(width, height);
        if (sizes == null) {
            return best;
        }
        long bestDiff = Long.MAX_VALUE;
        for (Size s : sizes) {
            long diff = Math.abs((long) s.getWidth() * s.getHeight() - (long) width * height);
            if (diff < bestDiff) {
                bestDiff = diff;
                best = s;
            }
        }
        return best;
    }

    /** Decodes the luminance (Y) plane of a camera frame while scanning and not paused. */
    public final void onFrame(ImageReader reader) {
        Image image = reader.acquireLatestImage();
        if (image == null) {
            return;
        }
        try {
            if (!scanning || paused || !detectEnabled) {
                return;
            }
            Image.Plane plane = image.getPlanes()[0];
            ByteBuffer buffer = plane.getBuffer();
            int rowStride = plane.getRowStride();
            byte[] data = new byte[buffer.remaining()];
            buffer.get(data);
            int rows = data.length / rowStride;
            LuminanceSource source = new PlanarYUVLuminanceSource(data, rowStride, rows, 0, 0,
                    Math.min(image.getWidth(), rowStride), Math.min(image.getHeight(), rows), false);
            List<ScanResult> results = decode(source, null);
            if (!results.isEmpty()) {
                scanning = false;
                mainHandler.post(() -> {
                    if (listener != null) listener.onScanResults(results);
                });
            }
        } finally {
            image.close();
        }
    }

    /**
     * Decodes every code in the image; with notify the results go to the listener. Returns whether
     * any code was found.
     */
    public boolean scanFrame(Bitmap bitmap, int rotation, boolean notify) {
        if (bitmap == null) {
            return false;
        }
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        int[] pixels = new int[w * h];
        bitmap.getPixels(pixels, 0, w, 0, 0, w, h);
        LuminanceSource source = new RGBLuminanceSource(w, h, pixels);
        for (int i = 0; i < ((rotation / 90) % 4 + 4) % 4 && source.isRotateSupported(); i++) {
            source = source.rotateCounterClockwise();
        }
        List<ScanResult> results = decode(source, bitmap);
        if (!results.isEmpty() && notify && listener != null) {
            listener.onScanResults(results);
        }
        return !results.isEmpty();
    }

    public static List<ScanResult> decode(LuminanceSource source, Bitmap bitmap) {
        List<ScanResult> list = new ArrayList<>();
        try {
            Result[] results = new GenericMultipleBarcodeReader(new MultiFormatReader())
                    .decodeMultiple(new BinaryBitmap(new HybridBinarizer(source)));
            for (Result r : results) {
                ScanResult scanResult = new ScanResult();
                scanResult.setContent(r.getText());
                scanResult.setCodeType(r.getBarcodeFormat().ordinal());
                ResultPoint[] points = r.getResultPoints();
                Point[] corners = new Point[points == null ? 0 : points.length];
                for (int i = 0; i < corners.length; i++) {
                    corners[i] = new Point((int) points[i].getX(), (int) points[i].getY());
                }
                scanResult.setCorners(corners);
                scanResult.setBitmap(bitmap);
                list.add(scanResult);
            }
        } catch (NotFoundException e) {
            // no code in this frame
        }
        return list;
    }

    public final void notifyError(int status) {
        mainHandler.post(() -> {
            if (listener != null) listener.onCameraError(status);
        });
    }

    public final synchronized void closeCamera() {
        if (session != null) {
            session.close();
            session = null;
        }
        if (camera != null) {
            camera.close();
            camera = null;
        }
        if (imageReader != null) {
            imageReader.close();
            imageReader = null;
        }
    }

    public void shutdown() {
        stopScanning();
        if (decodeThread != null) {
            decodeThread.quitSafely();
            decodeThread = null;
            decodeHandler = null;
        }
    }
}

package app.util;

import android.content.Context;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.os.Handler;
import android.os.Looper;

/**
 * The torch of the first camera that has a flash: switch it, and whether it is on (followed
 * through the camera service's torch callback, so a switch made elsewhere counts too).
 */
public final class FlashlightUtils {

    private static volatile boolean torchOn;
    private static boolean watching;

    private FlashlightUtils() {
    }

    private static String torchCameraId(CameraManager cm) throws Exception {
        for (String id : cm.getCameraIdList()) {
            Boolean flash = cm.getCameraCharacteristics(id).get(CameraCharacteristics.FLASH_INFO_AVAILABLE);
            if (Boolean.TRUE.equals(flash)) return id;
        }
        return null;
    }

    private static synchronized void watch(CameraManager cm) {
        if (watching) return;
        watching = true;
        cm.registerTorchCallback(new CameraManager.TorchCallback() {
            @Override
            public void onTorchModeChanged(String cameraId, boolean enabled) {
                torchOn = enabled;
            }
        }, new Handler(Looper.getMainLooper()));
    }

    /** False when there is no torch or the camera service refuses. */
    public static boolean setEnabled(Context context, boolean on) {
        try {
            CameraManager cm = (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);
            String id = cm == null ? null : torchCameraId(cm);
            if (id == null) return false;
            watch(cm);
            cm.setTorchMode(id, on);
            torchOn = on;
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    public static boolean isFlashlightOn(Context context) {
        CameraManager cm = (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);
        if (cm != null) watch(cm);
        return torchOn;
    }
}

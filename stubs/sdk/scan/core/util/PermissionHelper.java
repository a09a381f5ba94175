/*
 * Stand-in for the QBar scan kit's permission helper (not served): asks for the permissions not
 * yet granted and tells the callback whether all were granted.
 */
package sdk.scan.core.util;

import android.app.Activity;
import android.content.pm.PackageManager;

import java.util.ArrayList;
import java.util.List;

public class PermissionHelper {
    private static final int REQUEST_CODE = 0x5343;
    private static final PermissionHelper instance = new PermissionHelper();
    private PermissionCallback callback;

    public interface PermissionCallback {
        void onDenied();

        void onGranted();
    }

    public static PermissionHelper getInstance() {
        return instance;
    }

    public void requestPermissions(Activity activity, String[] permissions, PermissionCallback callback) {
        List<String> missing = new ArrayList<>();
        for (String p : permissions) {
            if (activity.checkSelfPermission(p) != PackageManager.PERMISSION_GRANTED) {
                missing.add(p);
            }
        }
        if (missing.isEmpty()) {
            callback.onGranted();
            return;
        }
        this.callback = callback;
        activity.requestPermissions(missing.toArray(new String[0]), REQUEST_CODE);
    }

    public void onRequestPermissionsResult(Activity activity, int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode != REQUEST_CODE || callback == null) {
            return;
        }
        PermissionCallback cb = callback;
        callback = null;
        for (int result : grantResults) {
            if (result != PackageManager.PERMISSION_GRANTED) {
                cb.onDenied();
                return;
            }
        }
        cb.onGranted();
    }
}

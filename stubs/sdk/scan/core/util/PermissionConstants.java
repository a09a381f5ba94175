/* Stand-in for the QBar scan kit's permission list (not served): camera and pictures. */
package sdk.scan.core.util;

import android.Manifest;

public class PermissionConstants {
    public static final String[] PERMISSIONS = {Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE};
}

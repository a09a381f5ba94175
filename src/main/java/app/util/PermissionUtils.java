package app.util;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Binder;
import android.os.Build;
import android.os.Environment;
import android.provider.Settings;

import androidx.activity.result.ActivityResultLauncher;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.lang.reflect.Method;

/**
 * Permission checks, the vendor ROMs' background-window states, and the settings screens where a
 * missing permission is granted. A vendor screen that is not there falls back to the app's
 * details screen.
 */
public final class PermissionUtils {

    public static final int REQUEST_STORAGE = 1001;

    /** MIUI's app op for "open new windows while running in the background". */
    static final int OP_MIUI_BACKGROUND_START = 10021;
    static final Uri VIVO_POPUP_URI =
            Uri.parse("content://com.vivo.permissionmanager.provider.permission/start_bg_activity");

    public static final int REQUEST_RECORD_AUDIO = 1002;

    public static boolean isGranted(Context context, String permission) {
        return ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
    }

    /** The permission voice input needs (the microphone). */
    public static boolean hasPermission(Context context) {
        return hasRecordAudioPermission(context);
    }

    public static boolean hasRecordAudioPermission(Context context) {
        return isGranted(context, Manifest.permission.RECORD_AUDIO);
    }

    public static boolean hasAudioPermission(Context context) {
        return hasRecordAudioPermission(context);
    }

    public static boolean hasVoicePermission(Context context) {
        return hasRecordAudioPermission(context);
    }

    public static boolean hasPhoneStatePermission(Context context) {
        return isGranted(context, Manifest.permission.READ_PHONE_STATE);
    }

    public static boolean hasCalendarPermission(Context context) {
        return isGranted(context, Manifest.permission.READ_CALENDAR)
                && isGranted(context, Manifest.permission.WRITE_CALENDAR);
    }

    /** From Android 11 on this is all-files access; before it the storage permissions. */
    public static boolean hasStoragePermission(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            return Environment.isExternalStorageManager();
        }
        return isGranted(context, Manifest.permission.READ_EXTERNAL_STORAGE)
                && isGranted(context, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    public static boolean canDrawOverlays(Context context) {
        return Settings.canDrawOverlays(context);
    }

    public static boolean canShowOverlay(Context context) {
        return canDrawOverlays(context);
    }

    public static boolean hasOverlayPermission(Context context) {
        return canDrawOverlays(context);
    }

    public static void requestStoragePermission(Activity activity) {
        ActivityCompat.requestPermissions(activity, new String[]{
                Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE}, REQUEST_STORAGE);
    }

    public static void requestAudioPermission(Activity activity) {
        ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.RECORD_AUDIO},
                REQUEST_RECORD_AUDIO);
    }

    private static Intent manageStorageIntent(Context context) {
        return new Intent(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION,
                Uri.parse("package:" + context.getPackageName()));
    }

    public static void requestManageAllFiles(Context context) {
        start(context, manageStorageIntent(context),
                new Intent(Settings.ACTION_MANAGE_ALL_FILES_ACCESS_PERMISSION));
    }

    public static void requestManageStorage(Context context) {
        requestManageAllFiles(context);
    }

    public static void requestManageStoragePermission(Context context, ActivityResultLauncher<Intent> launcher) {
        launch(context, launcher, manageStorageIntent(context));
    }

    public static void openStorageManagerSettings(Context context, ActivityResultLauncher<Intent> launcher) {
        launch(context, launcher, manageStorageIntent(context));
    }

    public static void openOverlaySettings(Context context) {
        start(context, new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                Uri.parse("package:" + context.getPackageName())), null);
    }

    // ---- background windows on vendor ROMs ----

    /** MIUI: 1 allowed, 0 denied, -1 when the state cannot be read. */
    public static int getMiuiBackgroundPopupState(Context context) {
        try {
            AppOpsManager ops = (AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);
            Method check = AppOpsManager.class.getMethod("checkOpNoThrow", int.class, int.class, String.class);
            int mode = (Integer) check.invoke(ops, OP_MIUI_BACKGROUND_START, Binder.getCallingUid(), context.getPackageName());
            return mode == AppOpsManager.MODE_ALLOWED ? 1 : 0;
        } catch (Throwable e) {
            return -1;
        }
    }

    /** vivo: 0 allowed, 1 denied, -1 when the state cannot be read. */
    public static int getVivoBackgroundPopupState(Context context) {
        try (Cursor c = context.getContentResolver().query(VIVO_POPUP_URI, null, "pkgname = ?",
                new String[]{context.getPackageName()}, null)) {
            if (c != null && c.moveToFirst()) {
                return c.getInt(c.getColumnIndexOrThrow("currentstate"));
            }
        } catch (Throwable ignored) {
        }
        return -1;
    }

    public static int getBackgroundPopupState(Context context) {
        return getMiuiBackgroundPopupState(context);
    }

    public static int getBackgroundAlertState(Context context) {
        return getMiuiBackgroundPopupState(context);
    }

    public static int getBackgroundStartState(Context context) {
        return getVivoBackgroundPopupState(context);
    }

    public static int getBackgroundAlertOpMode(Context context) {
        return getVivoBackgroundPopupState(context);
    }

    // ---- settings screens ----

    private static Intent appDetailsIntent(Context context) {
        return new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.parse("package:" + context.getPackageName()));
    }

    private static Intent miuiPermissionIntent(Context context) {
        return new Intent("miui.intent.action.APP_PERM_EDITOR")
                .putExtra("extra_pkgname", context.getPackageName());
    }

    private static Intent vivoPermissionIntent(Context context) {
        return new Intent().setComponent(new ComponentName("com.vivo.permissionmanager",
                        "com.vivo.permissionmanager.activity.SoftPermissionDetailActivity"))
                .putExtra("packagename", context.getPackageName());
    }

    private static Intent emuiPermissionIntent(Context context) {
        return new Intent().setComponent(new ComponentName("com.huawei.systemmanager",
                        "com.huawei.permissionmanager.ui.MainActivity"))
                .putExtra("packageName", context.getPackageName());
    }

    /** Starts intent, or fallback when no screen answers it; false when neither could start. */
    static boolean start(Context context, Intent intent, Intent fallback) {
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            if (fallback != null) fallback.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        try {
            context.startActivity(intent);
            return true;
        } catch (Exception e) {
            if (fallback == null) return false;
            try {
                context.startActivity(fallback);
                return true;
            } catch (Exception e2) {
                return false;
            }
        }
    }

    private static void launch(Context context, ActivityResultLauncher<Intent> launcher, Intent intent) {
        if (launcher == null) {
            start(context, intent, appDetailsIntent(context));
            return;
        }
        try {
            launcher.launch(intent);
        } catch (Exception e) {
            launcher.launch(appDetailsIntent(context));
        }
    }

    public static void openAppDetailsSettings(Context context) {
        start(context, appDetailsIntent(context), new Intent(Settings.ACTION_SETTINGS));
    }

    public static void openAppSettings(Context context) {
        openAppDetailsSettings(context);
    }

    public static void openPermissionSettings(Context context) {
        openAppDetailsSettings(context);
    }

    public static void openAppPermissionSettings(Context context) {
        openAppDetailsSettings(context);
    }

    public static void openSettingsDefault(Context context) {
        openAppDetailsSettings(context);
    }

    public static void handleDefaultRom(Context context) {
        openAppDetailsSettings(context);
    }

    public static void openMiuiPermissionSettings(Context context) {
        start(context, miuiPermissionIntent(context), appDetailsIntent(context));
    }

    public static void openVivoPermissionSettings(Context context) {
        start(context, vivoPermissionIntent(context), appDetailsIntent(context));
    }

    public static void openEmuiSettings(Context context) {
        start(context, emuiPermissionIntent(context), appDetailsIntent(context));
    }

    public static void openMiuiSettings(Context context) {
        openMiuiPermissionSettings(context);
    }

    public static void openSettingsA(Context context) {
        openMiuiPermissionSettings(context);
    }

    public static void openSettingsB(Context context) {
        openVivoPermissionSettings(context);
    }

    public static void handlePrimaryRom(Context context) {
        openMiuiPermissionSettings(context);
    }

    public static void handleSecondaryRom(Context context) {
        openVivoPermissionSettings(context);
    }

    public static void openVendorPermissionSettings(Context context) {
        if (RomInfo.isVivo()) {
            openVivoPermissionSettings(context);
        } else {
            openMiuiPermissionSettings(context);
        }
    }

    /** The "home screen shortcuts" switch sits on MIUI's permission editor. */
    public static void openVendorShortcutPermission(Context context) {
        openMiuiPermissionSettings(context);
    }

    /** vivo keeps the launcher's shortcut permission on its permission manager page. */
    public static void openLauncherShortcutPermission(Context context) {
        openVivoPermissionSettings(context);
    }

    public static void openMiuiBackgroundPopupSettings(Context context, ActivityResultLauncher<Intent> launcher) {
        launch(context, launcher, miuiPermissionIntent(context));
    }

    public static void openVivoBackgroundPopupSettings(Context context, ActivityResultLauncher<Intent> launcher) {
        launch(context, launcher, vivoPermissionIntent(context));
    }

    public static void stopService(Context context, Class<?> service) {
        context.stopService(new Intent(context, service));
    }
}

package app.util;

import android.os.Build;
import android.text.TextUtils;

import java.lang.reflect.Method;
import java.util.Locale;

/**
 * Names the vendor ROM the app runs on, from the build's manufacturer and brand and the vendor's
 * version property, and tells which vendor-specific permission screens and checks apply. Any
 * other device counts as plain Android: every vendor check is false there.
 */
public final class RomInfo {

    public static final String MIUI = "MIUI";
    public static final String EMUI = "EMUI";
    public static final String VIVO = "FuntouchOS";
    public static final String OPPO = "ColorOS";
    public static final String ANDROID = "Android";

    private static String name;
    private static String version;

    private RomInfo() {
    }

    private static synchronized void detect() {
        if (name != null) return;
        String maker = (Build.MANUFACTURER + " " + Build.BRAND).toLowerCase(Locale.ROOT);
        if (maker.contains("xiaomi") || maker.contains("redmi")
                || !TextUtils.isEmpty(getProp("ro.miui.ui.version.name"))) {
            name = MIUI;
            version = getProp("ro.miui.ui.version.name");
        } else if (maker.contains("huawei") || maker.contains("honor")
                || !TextUtils.isEmpty(getProp("ro.build.version.emui"))) {
            name = EMUI;
            version = getProp("ro.build.version.emui");
        } else if (maker.contains("vivo") || !TextUtils.isEmpty(getProp("ro.vivo.os.version"))) {
            name = VIVO;
            version = getProp("ro.vivo.os.version");
        } else if (maker.contains("oppo") || maker.contains("realme") || maker.contains("oneplus")
                || !TextUtils.isEmpty(getProp("ro.build.version.opporom"))) {
            name = OPPO;
            version = getProp("ro.build.version.opporom");
        } else {
            name = ANDROID;
            version = Build.VERSION.RELEASE;
        }
        if (TextUtils.isEmpty(version)) {
            version = Build.VERSION.INCREMENTAL;
        }
    }

    /** A system property, or "" when it is unset or cannot be read. */
    static String getProp(String key) {
        try {
            Class<?> c = Class.forName("android.os.SystemProperties");
            Method get = c.getMethod("get", String.class);
            Object value = get.invoke(null, key);
            return value == null ? "" : value.toString().trim();
        } catch (Throwable e) {
            return "";
        }
    }

    public static String getName() {
        detect();
        return name;
    }

    public static String getVersion() {
        detect();
        return version;
    }

    public static String getRomName() {
        return getName();
    }

    public static String getRomVersion() {
        return getVersion();
    }

    public static String getUi() {
        return getName();
    }

    public static String getUiName() {
        return getName();
    }

    public static String getVer() {
        return getVersion();
    }

    public static String getUiVersion() {
        return getVersion();
    }

    public static String getDisplay() {
        return Build.DISPLAY;
    }

    public static String getDeviceName() {
        return Build.DEVICE;
    }

    public static boolean isMiui() {
        return MIUI.equals(getName());
    }

    public static boolean isEmui() {
        return EMUI.equals(getName());
    }

    public static boolean isVivo() {
        return VIVO.equals(getName());
    }

    public static boolean isOppo() {
        return OPPO.equals(getName());
    }

    // The first vendor with its own permission screens (MIUI's permission editor) and the second
    // (vivo's permission manager); every other ROM uses the system's app details screen.
    public static boolean isPrimaryRom() {
        return isMiui();
    }

    public static boolean isSecondaryRom() {
        return isVivo();
    }

    public static boolean isTypeA() {
        return isPrimaryRom();
    }

    public static boolean isTypeB() {
        return isSecondaryRom();
    }

    public static boolean hasVendorPermissionSettings() {
        return isMiui() || isVivo();
    }

    public static boolean prefersAppDetailsSettings() {
        return isEmui() || isOppo();
    }

    public static boolean hasVendorShortcutPermission() {
        return isMiui();
    }

    public static boolean hasLauncherShortcutPermission() {
        return isVivo();
    }

    // MIUI gates "open windows while in the background" behind its own app op, read as the
    // popup state (1 allowed); vivo keeps it in its permission manager, read as the start state
    // (0 allowed).
    public static boolean hasBackgroundPopupSetting() {
        return isMiui();
    }

    public static boolean isBackgroundPopupRom() {
        return hasBackgroundPopupSetting();
    }

    public static boolean needsBackgroundPopupCheck() {
        return hasBackgroundPopupSetting();
    }

    public static boolean hasBackgroundAlertState() {
        return hasBackgroundPopupSetting();
    }

    public static boolean hasBackgroundStartSetting() {
        return isVivo();
    }

    public static boolean isBackgroundStartRom() {
        return hasBackgroundStartSetting();
    }

    public static boolean needsBackgroundStartCheck() {
        return hasBackgroundStartSetting();
    }

    public static boolean hasBackgroundAlertOp() {
        return hasBackgroundStartSetting();
    }

    /** ROMs that block activity starts from the background: apps are opened through a proxy. */
    public static boolean shouldUseProxy() {
        return hasBackgroundPopupSetting() || hasBackgroundStartSetting();
    }

    /** ROMs whose launch of another app from an overlay needs a moment before playback. */
    public static boolean needsLaunchDelay() {
        return shouldUseProxy();
    }

    /** ROMs whose calendar provider keeps only the basic reminder and repeat options. */
    public static boolean isRestricted() {
        return isMiui();
    }
}

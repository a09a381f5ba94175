package app.util;

import android.annotation.SuppressLint;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.hardware.fingerprint.FingerprintManager;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.os.Build;
import android.os.PowerManager;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.TypedValue;

import java.io.File;
import java.util.Arrays;
import java.util.UUID;

/**
 * Device facts (ids, OS and model strings, hardware and screen state) and the dp and version
 * helpers. setAppContext must run (the Application does it) before the calls that take no
 * context; until then they answer as if nothing were known.
 */
public final class DeviceUtils {

    private static Context appContext;
    private static String androidId;
    private static String deviceId;

    private DeviceUtils() {
    }

    public static void setAppContext(Context context) {
        appContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    /** Rounds to the nearest pixel; a positive size never rounds to 0. */
    public static int dpToPx(Context context, float dp) {
        float px = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp,
                context.getResources().getDisplayMetrics());
        int rounded = Math.round(px);
        return (rounded == 0 && px > 0) ? 1 : rounded;
    }

    public static int dp2px(Context context, float dp) {
        return dpToPx(context, dp);
    }

    public static int dip2px(Context context, float dp) {
        return dpToPx(context, dp);
    }

    public static int toPx(Context context, float dp) {
        return dpToPx(context, dp);
    }

    public static int getScreenWidth(Context context) {
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        return dm.widthPixels;
    }

    public static int getScreenHeight(Context context) {
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        return dm.heightPixels;
    }

    /** The system's status bar height, 0 where the system does not give one. */
    public static int getStatusBarHeight(Context context) {
        int id = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
        return id > 0 ? context.getResources().getDimensionPixelSize(id) : 0;
    }

    @SuppressLint("HardwareIds")
    public static String getAndroidId() {
        if (androidId == null && appContext != null) {
            androidId = Settings.Secure.getString(appContext.getContentResolver(), Settings.Secure.ANDROID_ID);
        }
        return androidId == null ? "" : androidId;
    }

    /**
     * A stable id of this install: made once (a random UUID) and kept in the "device" preferences,
     * so it stays the same across starts.
     */
    public static synchronized String getDeviceId() {
        if (deviceId == null && appContext != null) {
            SharedPreferences prefs = appContext.getSharedPreferences("device", Context.MODE_PRIVATE);
            String id = prefs.getString("device_id", null);
            if (TextUtils.isEmpty(id)) {
                id = UUID.randomUUID().toString().replace("-", "");
                prefs.edit().putString("device_id", id).apply();
            }
            deviceId = id;
        }
        return deviceId == null ? "" : deviceId;
    }

    public static String getCid() {
        return getDeviceId();
    }

    public static String os() {
        return getOsVersion();
    }

    public static String model() {
        return getDeviceModel();
    }

    public static String romDesc() {
        return getRomVersion();
    }

    public static String getOsVersion() {
        return Build.VERSION.RELEASE;
    }

    public static String getDeviceModel() {
        return Build.MODEL;
    }

    /** The ROM as "name version", e.g. "MIUI V14". */
    public static String getRomVersion() {
        return RomInfo.getName() + " " + RomInfo.getVersion();
    }

    private static boolean hasTransport(int transport) {
        if (appContext == null) return false;
        ConnectivityManager cm = (ConnectivityManager) appContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        Network network = cm == null ? null : cm.getActiveNetwork();
        NetworkCapabilities caps = network == null ? null : cm.getNetworkCapabilities(network);
        return caps != null && caps.hasTransport(transport);
    }

    public static boolean isWifiConnected() {
        return hasTransport(NetworkCapabilities.TRANSPORT_WIFI);
    }

    public static boolean isCellularConnected() {
        return hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR);
    }

    public static boolean isScreenInteractive(Context context) {
        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        return pm != null && pm.isInteractive();
    }

    public static boolean isKeyguardLocked3(Context context) {
        KeyguardManager km = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
        return km != null && km.isKeyguardLocked();
    }

    public static boolean isLocationEnabled(Context context) {
        LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        return lm != null && lm.isLocationEnabled();
    }

    public static boolean isFingerprintApiAvailable() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
    }

    public static boolean supportsFingerprint() {
        if (!isFingerprintApiAvailable() || appContext == null) return false;
        FingerprintManager fm = (FingerprintManager) appContext.getSystemService(Context.FINGERPRINT_SERVICE);
        return fm != null && fm.isHardwareDetected();
    }

    /** Tap gestures are read from the accelerometer and the gyroscope. */
    public static boolean isTapGestureUnsupported() {
        if (appContext == null) return true;
        SensorManager sm = (SensorManager) appContext.getSystemService(Context.SENSOR_SERVICE);
        return sm == null || sm.getDefaultSensor(Sensor.TYPE_ACCELEROMETER) == null
                || sm.getDefaultSensor(Sensor.TYPE_GYROSCOPE) == null;
    }

    public static boolean isSupportedDevice() {
        return !isTapGestureUnsupported();
    }

    /** Display codes are opened by gestures that the accessibility service sends (API 24 on). */
    public static boolean isDisplayCodeSupported() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.N;
    }

    /** Compares dotted versions part by part as numbers, a missing part counting as 0. */
    public static int compareVersion(String a, String b) {
        return compareVersionDetail(a, b)[1];
    }

    /**
     * {where, order}: where is 1 when the versions differ in the major part and 0 otherwise;
     * order is -1, 0 or 1 as a is older than, equal to or newer than b. "3.1.0" against "3.2.0"
     * gives {0, -1}, against "4.0.0" {1, -1}.
     */
    public static int[] compareVersionDetail(String a, String b) {
        String[] pa = a.trim().split("\\.");
        String[] pb = b.trim().split("\\.");
        for (int i = 0; i < Math.max(pa.length, pb.length); i++) {
            long va = i < pa.length ? parsePart(pa[i]) : 0;
            long vb = i < pb.length ? parsePart(pb[i]) : 0;
            if (va != vb) {
                return new int[]{i == 0 ? 1 : 0, va < vb ? -1 : 1};
            }
        }
        return new int[]{0, 0};
    }

    private static long parsePart(String part) {
        String digits = part.replaceAll("\\D.*$", "");
        return digits.isEmpty() ? 0 : Long.parseLong(digits);
    }

    /** True when the apk file is signed with the same certificates as this app. */
    @SuppressWarnings("deprecation")
    public static boolean verifyApkSignature(Context context, File apk) {
        try {
            PackageManager pm = context.getPackageManager();
            PackageInfo archive = pm.getPackageArchiveInfo(apk.getAbsolutePath(), PackageManager.GET_SIGNATURES);
            PackageInfo self = pm.getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES);
            if (archive == null || archive.signatures == null || self.signatures == null
                    || archive.signatures.length == 0) {
                return false;
            }
            Signature[] x = archive.signatures.clone();
            Signature[] y = self.signatures.clone();
            if (x.length != y.length) return false;
            java.util.Comparator<Signature> byChars = (s, t) -> s.toCharsString().compareTo(t.toCharsString());
            Arrays.sort(x, byChars);
            Arrays.sort(y, byChars);
            return Arrays.equals(x, y);
        } catch (Exception e) {
            return false;
        }
    }
}

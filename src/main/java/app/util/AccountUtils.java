package app.util;

import android.os.SystemClock;
import android.text.TextUtils;

/**
 * Guards for user actions: the repeated-tap guard that the chat and alarm screens put before a
 * click's work (isBlocked, isRestricted, isLoggedIn: true for a second tap within 500 ms of the
 * last one let through), and whether an account is signed in (hasFreeAccess).
 */
public final class AccountUtils {

    static final long MIN_CLICK_INTERVAL_MS = 500;
    private static long lastClickTime = Long.MIN_VALUE / 2;

    private AccountUtils() {
    }

    /** True when this call comes too soon after the last call that was let through. */
    static synchronized boolean isFastClick() {
        long now = SystemClock.elapsedRealtime();
        if (now - lastClickTime < MIN_CLICK_INTERVAL_MS) {
            return true;
        }
        lastClickTime = now;
        return false;
    }

    public static boolean isBlocked() {
        return isFastClick();
    }

    public static boolean isRestricted() {
        return isFastClick();
    }

    public static boolean isLoggedIn() {
        return isFastClick();
    }

    /** A signed-in account (one with a uid) may chat without cached credit. */
    public static boolean hasFreeAccess() {
        return LocalConfigManager.isInitialized() && !TextUtils.isEmpty(LocalConfigManager.getString("uid", ""));
    }
}

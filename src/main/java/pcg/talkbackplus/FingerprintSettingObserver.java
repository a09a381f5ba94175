/*
 * Watches two secure-settings keys, the fingerprint id and the fingerprint response, and reports
 * changes to a single listener. Its lifecycle callbacks decide when it is registered: ON_CREATE
 * registers it and ON_DESTROY unregisters it. Static helpers read those settings and query the
 * fingerprint hardware. Where they use vendor extension classes through reflection, any failure
 * yields null, zero or an empty list instead of an exception.
 */
package pcg.talkbackplus;

import android.content.Context;
import android.database.ContentObserver;
import android.graphics.Rect;
import android.hardware.fingerprint.FingerprintManager;
import android.net.Uri;
import android.os.Handler;
import android.os.UserHandle;
import android.provider.Settings;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleEventObserver;
import androidx.lifecycle.LifecycleOwner;

import util.ListUtils;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.List;

import app.accessibility3.TextResult;

public class FingerprintSettingObserver extends ContentObserver implements LifecycleEventObserver {

    public Context context;
    public FingerprintManager fingerprintManager;
    public OnSettingChangedListener listener;
    /**
     * Set on ON_DESTROY so that change notifications already queued on the handler are ignored
     * afterwards.
     */
    public boolean unregistered;

    public FingerprintSettingObserver(Context context, Handler handler) {
        super(handler);
        this.context = context;
        // May be null when the device has no fingerprint service; the static helpers check for
        // that.
        this.fingerprintManager = (FingerprintManager) context.getSystemService(Context.FINGERPRINT_SERVICE);
    }

    /**
     * Both settings readers return 0 when the key has never been written.
     */
    public static int getFingerprintResponse(Context context) {
        return Settings.Secure.getInt(context.getContentResolver(), "velsatro_fingerprint_response", 0);
    }

    public static int getFingerprintId(Context context) {
        return Settings.Secure.getInt(context.getContentResolver(), "velsatro_fingerprint_id", 0);
    }

    /**
     * Returns null when the extension class is absent or any reflective step throws.
     */
    public static Rect getFingerprintRect(Context context) {
        try {
            Class<?> FingerprintManagerExClazz = Class.forName("huawei.android.hardware.fingerprint.FingerprintManagerEx");
            Constructor<?> constructor = FingerprintManagerExClazz.getConstructor(Context.class);
            Object fingerprintManagerEx = constructor.newInstance(context);
            Method method = FingerprintManagerExClazz.getDeclaredMethod("getFingerprintRect");
            return (Rect) method.invoke(fingerprintManagerEx);
        } catch (Exception e) {
            // ignore
        }
        return null;
    }

    /**
     * Returns 0 when there is no manager or no hardware, when the list is null, or when the
     * reflective call fails.
     */
    public static int getEnrolledCount(FingerprintManager fingerprintManager) {
        if (fingerprintManager != null && fingerprintManager.isHardwareDetected()) {
            try {
                Method method = FingerprintManager.class.getDeclaredMethod("getEnrolledFingerprints");
                Object list = method.invoke(fingerprintManager);
                if (list != null) {
                    return ((List) list).size();
                }
            } catch (Exception e) {
                // ignore
            }
        }
        return 0;
    }

    /**
     * Builds one TextResult per non-null enrolled item, copying its finger id into code and its
     * name into text. Any failure before the loop, such as a missing extension class, returns an
     * empty list.
     */
    public static List<TextResult> getEnrolledFingerprints(Context context, FingerprintManager fingerprintManager) {
        if (fingerprintManager != null && fingerprintManager.isHardwareDetected()) {
            try {
                List<TextResult> result = ListUtils.emptyList();
                // com.huawei.android.hardware.fingerprint.FingerprintManagerEx.getEnrolledFingerprints(int)
                Class<?> managerExClass = Class.forName("com.huawei.android.hardware.fingerprint.FingerprintManagerEx");
                Constructor<?> constructor = managerExClass.getConstructor(Context.class);
                Object managerExObj = constructor.newInstance(context);
                Method method = managerExClass.getDeclaredMethod("getEnrolledFingerprints", int.class);
                // The user id passed in comes from the calling user, read through a reflective
                // static call on UserHandle.
                Object list = method.invoke(managerExObj, UserHandle.class.getDeclaredMethod("getCallingUserId").invoke(null));
                if (list == null) {
                    return ListUtils.emptyList();
                }

                // These lookups are optional. If the item class cannot be found, items are still
                // added, with code and text left at their defaults.
                Method nameMethod = null;
                Method fingerPrintIdMethod = null;
                try {
                    // com.huawei.android.hardware.fingerprint.FingerprintEx.getName()
                    // com.huawei.android.hardware.fingerprint.FingerprintEx.getFingerId()
                    Class<?> fingerprintExClass = Class.forName("com.huawei.android.hardware.fingerprint.FingerprintEx");
                    nameMethod = fingerprintExClass.getDeclaredMethod("getName");
                    fingerPrintIdMethod = fingerprintExClass.getDeclaredMethod("getFingerId");
                } catch (Exception e) {
                    // ignore
                }

                List enrolledFingerprints = (List) list;
                for (int index = 0; index < enrolledFingerprints.size(); index++) {
                    Object item = enrolledFingerprints.get(index);
                    if (item != null) {
                        TextResult textResult = new TextResult();
                        // A failure on one item keeps whatever fields were already set and still
                        // adds that item, so the list length matches the non-null enrolled
                        // entries.
                        try {
                            if (fingerPrintIdMethod != null) {
                                Object id = fingerPrintIdMethod.invoke(item);
                                textResult.setCode((Integer) id);
                            }
                            if (nameMethod != null) {
                                Object name = nameMethod.invoke(item);
                                textResult.setText((CharSequence) name);
                            }
                        } catch (Exception e) {
                            // ignore
                        }
                        result.add(textResult);
                    }
                }
                return result;
            } catch (Exception e) {
                // ignore
            }
        }
        return ListUtils.emptyList();
    }

    public FingerprintManager getFingerprintManager() {
        return fingerprintManager;
    }

    public void setListener(OnSettingChangedListener listener) {
        this.listener = listener;
    }

    @Override
    public void onChange(boolean selfChange, @Nullable Uri uri) {
        super.onChange(selfChange, uri);
        // The listener receives only the two watched keys; other URIs are ignored.
        if (listener != null && uri != null && !unregistered) {
            if (uri.equals(Settings.Secure.getUriFor("velsatro_fingerprint_id"))) {
                listener.onSettingChanged("velsatro_fingerprint_id");
            } else if (uri.equals(Settings.Secure.getUriFor("velsatro_fingerprint_response"))) {
                listener.onSettingChanged("velsatro_fingerprint_response");
            }
        }
    }

    @Override
    public void onStateChanged(@NonNull LifecycleOwner source, @NonNull Lifecycle.Event event) {
        // ON_CREATE registers both URIs with notifyForDescendants off, so only exact URI matches
        // arrive.
        if (event.equals(Lifecycle.Event.ON_CREATE)) {
            context.getContentResolver().registerContentObserver(Settings.Secure.getUriFor("velsatro_fingerprint_id"), false, this);
            context.getContentResolver().registerContentObserver(Settings.Secure.getUriFor("velsatro_fingerprint_response"), false, this);
        } else if (event.equals(Lifecycle.Event.ON_DESTROY)) {
            context.getContentResolver().unregisterContentObserver(this);
            unregistered = true;
        }
    }

    public interface OnSettingChangedListener {
        void onSettingChanged(String key);
    }
}

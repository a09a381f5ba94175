package permission;

import android.app.Activity;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

/**
 * Wraps a permission-request target so callers need not know whether it is an Activity or a
 * Fragment.
 */
public abstract class PermissionRequester<T> {
    @NonNull
    public T target;

    public PermissionRequester(@NonNull T activity) {
        this.target = activity;
    }

    @NonNull
    public static PermissionRequester<? extends Activity> of(@NonNull Activity activity) {
        // The AppCompatActivity check must come first, because every AppCompatActivity is also an
        // Activity.
        if (activity instanceof AppCompatActivity) {
            return new AppCompatPermissionRequester((AppCompatActivity) activity);
        }
        return new ActivityPermissionRequester(activity);
    }

    @NonNull
    public static PermissionRequester<Fragment> ofFragment(@NonNull Fragment fragment) {
        return new FragmentPermissionRequester(fragment);
    }

    /**
     * Results come back through the target's own permission-result callback, keyed by requestCode.
     */
    public abstract void requestPermissions(int requestCode, @NonNull String... permissions);

    @NonNull
    public T getTarget() {
        return target;
    }
}

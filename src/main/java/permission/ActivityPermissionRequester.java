package permission;

import android.app.Activity;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;

/**
 * Used for plain Activity targets that are not AppCompatActivity.
 */
public class ActivityPermissionRequester extends PermissionRequester<Activity> {
    public ActivityPermissionRequester(@NonNull Activity activity) {
        super(activity);
    }


    @Override
    public void requestPermissions(int requestCode, @NonNull String... permissions) {
        // ActivityCompat handles older platform levels that lack runtime permissions.
        ActivityCompat.requestPermissions(getTarget(), permissions, requestCode);
    }
}

package permission;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

/**
 * Chosen by PermissionRequester.of whenever the activity is an AppCompatActivity.
 */
public class AppCompatPermissionRequester extends GenericPermissionRequester<AppCompatActivity> {
    public AppCompatPermissionRequester(@NonNull AppCompatActivity activity) {
        super(activity);
    }

    @Override
    public void requestPermissions(int requestCode, @NonNull String... permissions) {
        // Results arrive in the activity's callback under requestCode.
        ActivityCompat.requestPermissions(getTarget(), permissions, requestCode);
    }
}

package permission;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

public class FragmentPermissionRequester extends GenericPermissionRequester<Fragment> {
    public FragmentPermissionRequester(@NonNull Fragment fragment) {
        super(fragment);
    }


    @Override
    public void requestPermissions(int requestCode, @NonNull String... permissions) {
        // Results are delivered to the fragment's callback, not the host activity's.
        getTarget().requestPermissions(permissions, requestCode);
    }


}

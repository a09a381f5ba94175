package permission;

import androidx.annotation.NonNull;

/**
 * Shared base for the AppCompat and Fragment requesters; it adds no behaviour of its own.
 */
public abstract class GenericPermissionRequester<T> extends PermissionRequester<T> {
    public GenericPermissionRequester(@NonNull T target) {
        super(target);
    }
}

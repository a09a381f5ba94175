/*
 * Callback that receives the extras of an activity-destroy broadcast; implementors may leave it as
 * the default no-op.
 */
package app.skill;

import android.os.Bundle;

public interface ActivityDestroyListener {
    default void onActivityDestroy(Bundle data) {}
}

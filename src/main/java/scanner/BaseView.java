/*
 * Adds no members; implementors observe lifecycle events through LifecycleEventObserver.
 */
package scanner;

import androidx.lifecycle.LifecycleEventObserver;

public interface BaseView
extends LifecycleEventObserver {
}

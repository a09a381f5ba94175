/*
 * Lifecycle hooks for create, start, stop and destroy, all no-ops by default.
 */
package app.skill;

public interface ServiceLifecycle {
    default void onCreate() {}

    default void onStart() {}

    default void onStop() {}

    default void onDestroy() {}
}

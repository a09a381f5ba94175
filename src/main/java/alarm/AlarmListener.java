/*
 * Receives the fired trigger's lock value, or -1 when the screen was already unlocked; by default
 * the method does nothing.
 */
package alarm;

public interface AlarmListener {
    default void onLockStateChanged(int lockType) {};
}

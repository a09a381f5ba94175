/*
 * Task outcome hooks, each a default no-op, so implementers override only what they need.
 */
package tasks;

public interface TaskCallback {

    default void onSuccess() {
    }

    default void onFail(int failType, String msg) {
    }

    default void onFinish() {
    }

}

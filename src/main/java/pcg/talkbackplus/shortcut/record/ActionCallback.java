/*
 * A single no-argument callback for reporting that an action happened.
 */
package pcg.talkbackplus.shortcut.record;

public interface ActionCallback {
    void onAction();
}

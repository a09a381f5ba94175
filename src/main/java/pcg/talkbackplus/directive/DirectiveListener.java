/*
 * Two-method callback, with no arguments, for start and stop notifications.
 */
package pcg.talkbackplus.directive;

public interface DirectiveListener {
    void onStart();
    void onStop();
}

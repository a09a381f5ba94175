/*
 * Contract for running shortcuts: lifecycle control (start, pause, stop), plain and configured
 * execution with a result listener, WebView execution, and readiness and running checks. The
 * default methods are aliases. Each one forwards to executeShortcut, execute, runWebView,
 * isRunning or stop, so an implementation only needs to supply those core methods for every alias
 * to work.
 */
package pcg.talkbackplus.shortcut;

import android.os.Bundle;
import android.webkit.WebView;

import com.velsatro.rpa.model.Shortcut;

import app.automation.PlaybackController;

public interface ShortcutExecutor {
    public void start();
    public void pause();
    public void stop();

    public void execute(Shortcut shortcut);

    /**
     * The listener receives the outcome; a null Bundle is accepted by DefaultShortcutExecutor,
     * which replaces it with an empty one.
     */
    public void executeShortcut(Shortcut shortcut, Bundle config, PlaybackController.PlaybackListener listener);

    public boolean isReady();

    // function available only on web
    public void runWebView(Shortcut shortcut, WebView webView, PlaybackController.PlaybackListener listener);

    /** Whether a shortcut is being played. */
    public boolean isRunning();

    // The same jobs under the names the callers use.
    default void playShortcut(Shortcut shortcut, Bundle config, PlaybackController.PlaybackListener listener) {
        executeShortcut(shortcut, config, listener);
    }

    default void play(Shortcut shortcut, Bundle config, PlaybackController.PlaybackListener listener) {
        executeShortcut(shortcut, config, listener);
    }

    default void perform(Shortcut shortcut, Bundle config, PlaybackController.PlaybackListener listener) {
        executeShortcut(shortcut, config, listener);
    }

    default void execute(Shortcut shortcut, Bundle config, PlaybackController.PlaybackListener listener) {
        executeShortcut(shortcut, config, listener);
    }

    default void runShortcutWithListener(Shortcut shortcut, Bundle config, PlaybackController.PlaybackListener listener) {
        executeShortcut(shortcut, config, listener);
    }

    default void runShortcut(Shortcut shortcut) {
        execute(shortcut);
    }

    default void executeInWebView(Shortcut shortcut, WebView webView, PlaybackController.PlaybackListener listener) {
        runWebView(shortcut, webView, listener);
    }

    default boolean isExecuting() {
        return isRunning();
    }

    /**
     * stopExecuting and dismiss both just call stop, with no extra cleanup.
     */
    default void stopExecuting() {
        stop();
    }

    default void dismiss() {
        stop();
    }

    /** Forgets what the executor cached about the device (its home apps). */
    default void refresh() {
    }
}

package pcg.talkbackplus.shortcut;

import android.os.Bundle;
import android.webkit.WebView;

import com.velsatro.rpa.model.Shortcut;

import app.automation.PlaybackController;

/**
 * Runs shortcuts and controls the playback that is in progress.
 */
public interface ShortcutExecutor {
    public void start();
    public void pause();
    public void stop();

    public void execute(Shortcut shortcut);

    public void executeShortcut(Shortcut shortcut, Bundle config, PlaybackController.PlaybackListener listener);

    public boolean isReady();

    // function available only on web
    public void runWebView(Shortcut shortcut, WebView webView, PlaybackController.PlaybackListener listener);
}

package app.automation;

import android.text.TextUtils;
import android.view.accessibility.AccessibilityNodeInfo;

import java.util.List;
import java.util.concurrent.ExecutorService;

import app.accessibility2.AccessibilityHost;
import screenshot.ScreenshotProvider;

/**
 * Closes what stands between a playback and its page: the "skip" button of a splash advert and
 * close buttons of popups, found by their text in the window in front.
 */
public class PopupCloser {
    private static final String[] SKIP_TEXTS = {"跳过", "skip", "Skip"};
    private static final String[] CLOSE_TEXTS = {"关闭", "close", "Close"};

    public AccessibilityHost host;
    public AccessibilityWaiter taskSource;
    public boolean running;

    public PopupCloser(AccessibilityHost host) {
        this.host = host;
    }

    public void setTaskSource(AccessibilityWaiter taskSource) {
        this.taskSource = taskSource;
    }

    public synchronized void setRunning(boolean running) {
        this.running = running;
    }

    public synchronized boolean isRunning() {
        return running;
    }

    /** Clicks a skip button when one shows; true if one was clicked. */
    public boolean clickSkipButton() {
        return clickFirst(SKIP_TEXTS);
    }

    /** Closes a popup in the background while the next step waits for its page. */
    public void closePopupAsync(ExecutorService executor, ScreenshotProvider provider) {
        if (executor == null || executor.isShutdown()) return;
        try {
            executor.execute(() -> {
                if (isRunning()) clickFirst(CLOSE_TEXTS);
            });
        } catch (Exception ignore) {
        }
    }

    private boolean clickFirst(String[] texts) {
        if (host == null) return false;
        AccessibilityNodeInfo root = host.getRootNode();
        if (root == null) return false;
        for (String text : texts) {
            List<AccessibilityNodeInfo> nodes = root.findAccessibilityNodeInfosByText(text);
            if (nodes == null) continue;
            for (AccessibilityNodeInfo node : nodes) {
                CharSequence label = node.getText() != null ? node.getText() : node.getContentDescription();
                if (label == null || !TextUtils.equals(label.toString().trim(), text)) continue;
                AccessibilityNodeInfo target = node;
                while (target != null && !target.isClickable()) target = target.getParent();
                if (target != null && target.performAction(AccessibilityNodeInfo.ACTION_CLICK)) return true;
            }
        }
        return false;
    }
}

/*
 * Performs one system-wide accessibility action, such as back, home, recents, notifications, quick
 * settings, screenshot or split screen, chosen by the page record's action code. For a screenshot
 * it also reports steps to the listener. It then briefly waits for a window event that looks like
 * the screenshot UI, using isScreenshotEvent, with containsText inside it, as the event filter.
 */
package actions;

import android.accessibilityservice.AccessibilityService;
import android.os.Build;
import android.text.TextUtils;
import android.view.accessibility.AccessibilityEvent;

import app.accessibility2.AccessibilityHost;
import app.automation.AccessibilityWaiter;
import com.velsatro.rpa.model.GNode;
import com.velsatro.rpa.model.ShortcutPageRecord;

import java.util.List;

public class GlobalAction extends AutomationTask {

    public GlobalAction(ShortcutPageRecord pageRecord, AccessibilityHost environment, AccessibilityWaiter controller, GNode node) {
        super(pageRecord, environment, controller, node);
    }

    @Override
    public boolean isReady() {
        boolean success = false;
        // An action code with no matching case leaves success false.
        switch (getPageRecord().getAction()) {
            case ShortcutPageRecord.ACTION_BACK:
                success = getEnvironment().getService().performGlobalAction(AccessibilityService.GLOBAL_ACTION_BACK);
                break;
            case ShortcutPageRecord.ACTION_HOME:
                success = getEnvironment().getService().performGlobalAction(AccessibilityService.GLOBAL_ACTION_HOME);
                break;
            case ShortcutPageRecord.ACTION_RECENTS:
                success = getEnvironment().getService().performGlobalAction(AccessibilityService.GLOBAL_ACTION_RECENTS);
                break;
            case ShortcutPageRecord.ACTION_NOTIFICATION:
                success = getEnvironment().getService().performGlobalAction(AccessibilityService.GLOBAL_ACTION_NOTIFICATIONS);
                break;
            case ShortcutPageRecord.ACTION_QUICK_SETTING:
                success = getEnvironment().getService().performGlobalAction(AccessibilityService.GLOBAL_ACTION_QUICK_SETTINGS);
                break;
            case ShortcutPageRecord.ACTION_SCREENSHOT:
                // Screenshots need API 28 (P) for GLOBAL_ACTION_TAKE_SCREENSHOT. On older versions
                // nothing is performed and the method returns false.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    if (listener != null) {
                        listener.onStep(13, null, getPageRecord(), getNode());
                    }
                    success = getEnvironment().getService().performGlobalAction(AccessibilityService.GLOBAL_ACTION_TAKE_SCREENSHOT);
                    if (getController() != null) {
                        try {
                            // Hands the controller onScreenshotTimeout as the runnable,
                            // isScreenshotEvent as the event filter and 1000 as the limit. Any
                            // exception here is swallowed, so success reflects only the result of
                            // performGlobalAction.
                            getController().runAndWaitForEvent(() -> {
                                onScreenshotTimeout();
                            }, event -> {
                                return isScreenshotEvent(event);
                            }, 1000);
                        } catch (Exception e) {
                            // ignore
                        }
                    }

                    // Reported after the wait, whether or not a matching event arrived.
                    if (listener != null) {
                        listener.onStep(14, null, getPageRecord(), getNode());
                    }
                }
                break;
            case ShortcutPageRecord.ACTION_SPLIT_SCREEN:
                success = getEnvironment().getService().performGlobalAction(AccessibilityService.GLOBAL_ACTION_TOGGLE_SPLIT_SCREEN);
                break;
        }

        return success;
    }

    public static void onScreenshotTimeout() {

    }

    /**
     * An empty or null match counts as found. An entry must equal match as a whole, not just
     * contain it: with match "ab", an entry "ab" matches and "abc" does not.
     */
    public final boolean containsText(List<CharSequence> text, String match) {
        if (TextUtils.isEmpty(match)) {
            return true;
        }

        if (text == null) {
            return false;
        }

        for (CharSequence seq : text) {
            if (match.contentEquals(seq)) {
                return true;
            }
        }

        return false;
    }

    public final boolean isScreenshotEvent(AccessibilityEvent event) {
        if (event == null) {
            return false;
        }

        // Only window state changes are considered; every other event type gives false.
        if (event.getEventType() == AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED) {
            // A match is either a window from one fixed package, or a System UI window whose text
            // list has an entry exactly equal to the fixed label.
            if ("com.miui.screenshot".contentEquals(event.getPackageName())) {
                return true;
            }

            if ("com.android.systemui".contentEquals(event.getPackageName()) && containsText(event.getText(), "截屏")) {
                return true;
            }
        }

        return false;
    }
}

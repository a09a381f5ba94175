package actions;

import android.content.Intent;
import android.view.accessibility.AccessibilityNodeInfo;

import com.velsatro.rpa.activity.ProxyActivity;
import com.velsatro.rpa.model.GNode;
import com.velsatro.rpa.model.ShortcutPageRecord;

import app.accessibility2.AccessibilityHost;

import app.automation.AccessibilityWaiter;

import app.render.VersionUtils;

/**
 * Brings the record's package to the foreground and waits for it to show up.
 */
public class OpenAppAction extends AutomationTask {

    public OpenAppAction(ShortcutPageRecord pageRecord, AccessibilityHost accessibilityService, AccessibilityWaiter accessibilityController, GNode gNode) {
        super(pageRecord, accessibilityService, accessibilityController, gNode);
    }

    private boolean isCurrentPackage(String pack) {
        AccessibilityNodeInfo rootNodeInfo = getEnvironment().getRootNode();
        if (rootNodeInfo == null) {
            return false;
        }
        return pack.contentEquals(rootNodeInfo.getPackageName());
    }

    @Override
    public boolean isReady() {
        String pack = getPageRecord().getPackageName();
        int openMode = getPageRecord().getOpenMode();
        // Mode 0 is treated as mode 2, so an unset mode uses the mode-2 flag set.
        if (openMode == 0) {
            openMode = ShortcutPageRecord.APP_OPEN_MODE_CLEAR_TASK;
        }
        return launchApp(pack, openMode);
    }

    /**
     * Returns false when the task is no longer running or the launch throws; a wait that simply
     * expires still returns true.
     */
    public final boolean launchApp(String appName, int openMode) {
        try {
            if (!isRunning()) {
                return false;
            }
            // Checked before launching, because afterward the current package would already be the
            // target.
            boolean already = appName.equals(getEnvironment().getCurrentPackageName());
            int flags = Intent.FLAG_ACTIVITY_NEW_TASK;
            if (openMode == ShortcutPageRecord.APP_OPEN_MODE_CLEAR_TASK) {
                flags = Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK;
            } else if (openMode == ShortcutPageRecord.APP_OPEN_MODE_MULTI_TASK) {
                flags = Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK;
            }
            Intent intent;
            if (VersionUtils.needsProxyActivity()) {
                intent = ProxyActivity.createIntent(getEnvironment().getService(), appName, flags);
            } else {
                // getLaunchIntentForPackage can return null; the NullPointerException from
                // addFlags then falls into the catch below and gives false.
                intent = getEnvironment().getPackageManager().getLaunchIntentForPackage(appName);
            }
            intent.addFlags(flags);
            getEnvironment().launchIntent(intent, false);
            new StringBuilder().append("start app ").append(appName);
            // A fresh launch waits up to 6000 ms, checking every 200 ms, until the root window
            // belongs to the package; an app already in front only waits for idle.
            if (!already) {
                getController().waitUntil(() -> isCurrentPackage(appName), 6000L, 200L);
            } else {
                getController().waitForIdle();
            }
            return true;
        } catch (Exception e) {
            StringBuilder sb = new StringBuilder();
            sb.append("打开app失败:").append(appName);
            return false;
        }
    }
}

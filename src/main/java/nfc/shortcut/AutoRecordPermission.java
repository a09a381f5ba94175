package nfc.shortcut;

import android.accessibilityservice.AccessibilityService;
import android.app.AlertDialog;
import android.content.Context;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityNodeInfo;

import java.util.List;

import app.util.LocalConfigManager;

/**
 * Recording a shortcut needs the system's screen-capture grant. Once the user allows it, the
 * service confirms the system's capture dialog by itself (autoConfirmCapture); the user is asked
 * once, before the first recording.
 */
public class AutoRecordPermission {
    public static final String KEY_ENABLED = "preference_auto_record_permission";
    public static final String KEY_ASKED = "preference_auto_record_permission_asked";
    /** Labels of the confirm button on the system's capture dialog. */
    public static final String[] CONFIRM_LABELS = {"立即开始", "Start now", "开始", "允许"};

    public static boolean isEnabled() {
        return LocalConfigManager.getBoolean(KEY_ENABLED, false);
    }

    /** Whether the user has not been asked yet. */
    public static boolean shouldAutoStartRecord() {
        return !LocalConfigManager.getBoolean(KEY_ASKED, false);
    }

    /** Asks whether the service may confirm the capture dialog; then runs next, whatever the answer. */
    public static void showAutoEnableDialog(Context context, Runnable next) {
        LocalConfigManager.putBoolean(KEY_ASKED, true);
        AlertDialog dialog = new AlertDialog.Builder(context)
                .setTitle("自动确认录屏授权")
                .setMessage("录制流程时，由无障碍服务自动点击系统的录屏确认按钮？")
                .setPositiveButton("允许", (d, w) -> LocalConfigManager.putBoolean(KEY_ENABLED, true))
                .setNegativeButton("不允许", (d, w) -> LocalConfigManager.putBoolean(KEY_ENABLED, false))
                .setOnDismissListener(d -> next.run())
                .create();
        if (context instanceof AccessibilityService && dialog.getWindow() != null) {
            dialog.getWindow().setType(WindowManager.LayoutParams.TYPE_ACCESSIBILITY_OVERLAY);
        }
        dialog.show();
    }

    /** Clicks the capture dialog's confirm button in the window, if allowed; true when clicked. */
    public static boolean autoConfirmCapture(AccessibilityNodeInfo root) {
        if (root == null || !isEnabled()) return false;
        for (String label : CONFIRM_LABELS) {
            List<AccessibilityNodeInfo> nodes = root.findAccessibilityNodeInfosByText(label);
            if (nodes == null) continue;
            for (AccessibilityNodeInfo node : nodes) {
                if (node.isClickable() && node.performAction(AccessibilityNodeInfo.ACTION_CLICK)) return true;
            }
        }
        return false;
    }
}

package accessibility.tree;

import android.graphics.Rect;
import android.text.TextUtils;
import android.view.accessibility.AccessibilityNodeInfo;

import androidx.core.view.accessibility.AccessibilityNodeInfoCompat;

/**
 * Null-safe reads of one node's state for AccessibilityNode and NodeTypes.
 */
public class NodeUtils {

    public static AccessibilityNodeInfoCompat toCompat(AccessibilityNodeInfo node) {
        return node == null ? null : AccessibilityNodeInfoCompat.wrap(node);
    }

    public static boolean isAccessibilityFocusable(AccessibilityNodeInfoCompat node) {
        return node != null && node.isVisibleToUser()
                && (hasAction(node, AccessibilityNodeInfoCompat.ACTION_ACCESSIBILITY_FOCUS)
                || hasAction(node, AccessibilityNodeInfoCompat.ACTION_CLEAR_ACCESSIBILITY_FOCUS));
    }

    public static boolean isAccessibilityFocused(AccessibilityNodeInfoCompat node) {
        return node != null && node.isAccessibilityFocused();
    }

    public static boolean isCheckable(AccessibilityNodeInfoCompat node) {
        return node != null && node.isCheckable();
    }

    public static boolean isChecked(AccessibilityNodeInfoCompat node) {
        return node != null && node.isChecked();
    }

    public static boolean isClickable(AccessibilityNodeInfoCompat node) {
        return node != null && (node.isClickable() || hasAction(node, AccessibilityNodeInfoCompat.ACTION_CLICK));
    }

    public static boolean isEditable(AccessibilityNodeInfoCompat node) {
        return node != null && node.isEditable();
    }

    public static boolean isFocusable(AccessibilityNodeInfoCompat node) {
        return node != null && node.isFocusable();
    }

    public static boolean isFocused(AccessibilityNodeInfoCompat node) {
        return node != null && node.isFocused();
    }

    /** A node that reports collection info holds list (or grid) items. */
    public static boolean isList(AccessibilityNodeInfoCompat node) {
        return node != null && node.getCollectionInfo() != null;
    }

    public static boolean isHeading(AccessibilityNodeInfoCompat node) {
        return node != null && node.isHeading();
    }

    public static boolean isScrollable(AccessibilityNodeInfoCompat node) {
        return node != null && node.isScrollable();
    }

    public static boolean hasAction(AccessibilityNodeInfoCompat node, int actionId) {
        if (node == null) {
            return false;
        }
        for (AccessibilityNodeInfoCompat.AccessibilityActionCompat action : node.getActionList()) {
            if (action.getId() == actionId) {
                return true;
            }
        }
        return false;
    }

    public static boolean hasRangeInfo(AccessibilityNodeInfoCompat node) {
        return node != null && node.getRangeInfo() != null;
    }

    /** A node that names its own role (a role description) is typed by that, not by its class. */
    public static boolean isSpecialNode(AccessibilityNodeInfoCompat node) {
        return node != null && !TextUtils.isEmpty(node.getRoleDescription());
    }

    public static CharSequence getClassName(AccessibilityNodeInfoCompat node) {
        return node == null ? null : node.getClassName();
    }

    public static CharSequence getContentDescription(AccessibilityNodeInfoCompat node) {
        return node == null ? null : node.getContentDescription();
    }

    public static CharSequence getResourceId(AccessibilityNodeInfoCompat node) {
        return node == null ? null : node.getViewIdResourceName();
    }

    public static CharSequence getText(AccessibilityNodeInfoCompat node) {
        return node == null ? null : node.getText();
    }

    /** One line: class, id, text, description and screen bounds. */
    public static String getNodeSummary(AccessibilityNodeInfoCompat node) {
        if (node == null) {
            return "";
        }
        Rect bounds = new Rect();
        node.getBoundsInScreen(bounds);
        return " " + node.getClassName() + " id=" + node.getViewIdResourceName() + " text=" + node.getText()
                + " desc=" + node.getContentDescription() + " " + bounds.toShortString();
    }
}

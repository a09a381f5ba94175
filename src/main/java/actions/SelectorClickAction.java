package actions;

import android.graphics.Rect;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.accessibility.AccessibilityNodeInfo;

import com.velsatro.rpa.model.ElementInfo;
import com.velsatro.rpa.model.GNode;
import com.velsatro.rpa.model.ShortcutPageRecord;

import java.util.List;

import app.accessibility2.AccessibilityHost;
import app.automation.AccessibilityWaiter;

/**
 * Finds the step's node through its selector chains (NodeFindAction) and acts on the first match:
 * the action of the record's first graph node (5 only checks, 7 types its text, 10 long-clicks),
 * else the record's own action (10 long-click, 5 check, any other a click).
 */
public class SelectorClickAction extends NodeFindAction {
    public SelectorClickAction(ShortcutPageRecord pageRecord, AccessibilityHost environment, AccessibilityWaiter controller, GNode node) {
        super(pageRecord, environment, controller, node);
    }

    @Override
    public boolean isReady() {
        if (!super.isReady()) {
            return false;
        }
        List<ElementInfo> matched = getInitialElements();
        if (matched.isEmpty()) {
            // an inexistence chain, or an extra step that found nothing
            return true;
        }
        GNode graphNode = getPageRecord().getGraph() != null && getPageRecord().getGraph().size() > 0
                ? getPageRecord().getGraph().get(0) : null;
        int action = graphNode != null && graphNode.getAction() != ShortcutPageRecord.ACTION_NONE ? graphNode.getAction() : getPageRecord().getAction();
        AccessibilityNodeInfo node = matched.get(0).getAccessibilityNodeInfo();
        if (action == ShortcutPageRecord.ACTION_FIND) {
            return true;
        }
        if (node == null) {
            addLog("matched element has no node");
            return false;
        }
        if (action == ShortcutPageRecord.ACTION_INPUT_CONSTANT_TEXT) {
            String text = graphNode != null ? graphNode.getInputConstantText() : getPageRecord().getInputConstantText();
            Bundle arguments = new Bundle();
            arguments.putCharSequence(AccessibilityNodeInfo.ACTION_ARGUMENT_SET_TEXT_CHARSEQUENCE, TextUtils.isEmpty(text) ? "" : text);
            return node.performAction(AccessibilityNodeInfo.ACTION_SET_TEXT, arguments);
        }
        boolean longClick = action == ShortcutPageRecord.ACTION_LONG_CLICK;
        int nodeAction = longClick ? AccessibilityNodeInfo.ACTION_LONG_CLICK : AccessibilityNodeInfo.ACTION_CLICK;
        AccessibilityNodeInfo target = node;
        while (target != null && !(longClick ? target.isLongClickable() : target.isClickable())) {
            target = target.getParent();
        }
        if (target == null) target = node;
        Rect bounds = new Rect();
        target.getBoundsInScreen(bounds);
        if (listener != null) {
            if (longClick) {
                listener.onLongClick(this, target);
            } else {
                listener.onClickDown(this, target, bounds.exactCenterX(), bounds.exactCenterY());
            }
        }
        boolean done = target.performAction(nodeAction);
        if (!done) addLog("perform action " + nodeAction + " failed");
        return done;
    }
}

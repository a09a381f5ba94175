package actions;

import android.os.BaseBundle;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.accessibility.AccessibilityNodeInfo;

import com.velsatro.rpa.model.ElementInfo;
import com.velsatro.rpa.model.GNode;
import com.velsatro.rpa.model.ShortcutPageRecord;
import com.velsatro.rpa.variate.Variate;

import app.accessibility2.AccessibilityHost;

import app.automation.AccessibilityWaiter;

import util.ListUtils;

import java.util.List;

/**
 * Resolves the text for the step by input mode, then either hands it to a selector-driven click
 * action or sets it directly on an edit field found in the current window.
 */
public class InputTextAction extends AutomationTask {
    /**
     * Created on the first pass through clipboard mode and kept across later isReady calls, so a
     * read still in progress is polled again instead of being restarted.
     */
    public ClipboardAction clipboardReader;

    public InputTextAction(ShortcutPageRecord pageRecord, AccessibilityHost environment, AccessibilityWaiter controller, GNode node) {
        super(pageRecord, environment, controller, node);
    }

    /**
     * Returns false while the text or the target field is not yet available, so the caller can
     * retry; any input mode other than 1 to 4 always fails.
     */
    @Override
    public boolean isReady() {
        // load selector
        if (!getPageRecord().isChainConfLoaded()) {
            // parse selector
            getPageRecord().loadSelectorConf();
        }
        String inputText;
        int inputMode = getPageRecord().getInputMode();
        switch (inputMode) {
            case ShortcutPageRecord.INPUT_MODE_CONSTANT:
                inputText = getPageRecord().getInputConstantText();
                break;
            case ShortcutPageRecord.INPUT_MODE_TEXT_WITH_PARAMS:
                // Mode 3 uses the same constant text as mode 1 but first fills its placeholders
                // from the execution parameters.
                inputText = AutomationTask.fillPlaceholders(getPageRecord().getInputConstantText(), getExecuteParams(), false);
                break;
            case ShortcutPageRecord.INPUT_MODE_CLIPBOARD:
                if (clipboardReader == null) {
                    // The reader defaults to the "overlay" read type, and only when the record
                    // does not already name one.
                    if (TextUtils.isEmpty(getPageRecord().getStringParams("readType"))) {
                        getPageRecord().putParams("readType", "overlay");
                    }
                    clipboardReader = new ClipboardAction(getPageRecord(), getEnvironment(), getController(), getNode());
                    clipboardReader.setRunning(true);
                }
                // Keeps returning false until the reader reports ready and holds a result bundle.
                if (!clipboardReader.isReady()) {
                    return false;
                }
                BaseBundle result = clipboardReader.getResultBundle();
                if (result == null) {
                    return false;
                }
                inputText = result.getString("clipboard_content");
                break;
            case ShortcutPageRecord.INPUT_MODE_VARIATE:
                Variate variate = findVariate(getPageRecord().getUseVariateKey());
                if (variate == null) {
                    addLog("variate not find, key: " + getPageRecord().getUseVariateKey());
                    return false;
                }
                try {
                    // Blocks this call until the variate has loaded; any failure, including one
                    // thrown by join, counts as not ready.
                    inputText = getEnvironment().getStateListener().loadVariate(getRecordIndex(), getRecordText(), variate).join().getValue();
                    break;
                } catch (Exception exception) {
                    addLog("variate load fail, key: " + getPageRecord().getUseVariateKey());
                    return false;
                }
            default:
                return false;
        }

        // find edittext
        if (getPageRecord().getSelectorChainList() != null && getPageRecord().getSelectorChainList().size() > 0) {
            // The resolved text is copied onto the graph node only when the graph has exactly one
            // node; with any other count the selector action runs with whatever text its node
            // already holds.
            if (getPageRecord().getGraph() != null && getPageRecord().getGraph().size() == 1) {
                GNode gNode = getPageRecord().getGraph().get(0);
                gNode.setAction(ShortcutPageRecord.ACTION_INPUT_CONSTANT_TEXT);
                // An empty result leaves the node's existing text in place instead of wiping it.
                if (!TextUtils.isEmpty(inputText)) {
                    gNode.setInputConstantText(inputText);
                }
            }
            SelectorClickAction selectorClickAction = new SelectorClickAction(getPageRecord(), getEnvironment(), getController(), getNode());
            selectorClickAction.setRunning(true);
            return selectorClickAction.isReady();
        }

        // find editNode
        return typeText(inputText);
    }

    /**
     * Sets the text on the one field it can identify; returns false when no field qualifies or
     * when the set-text action fails.
     */
    public final boolean typeText(String inputText) {

        ElementInfo root = new ElementInfo(getEnvironment().getRootNode(), true, true, 0);
        List<ElementInfo> editTextNodes = ListUtils.newArrayList();
        List<ElementInfo> focusNodes = ListUtils.newArrayList();
        ElementInfo.ElementTree.doPostOrderTraversal(root, new ElementInfo.TraversalCallback() {
            @Override
            public void callback(ElementInfo child) {
                String className = child.className;
                if (className != null && className.equals("android.widget.EditText")) {
                    editTextNodes.add(child);
                }
                if (child.focused) {
                    focusNodes.add(child);
                }
            }
        });
        AccessibilityNodeInfo targetNode = null;
        // Target order: the only EditText if there is exactly one; otherwise, with no EditText at
        // all, the first focused node; otherwise the last focused EditText. Several EditTexts with
        // none focused gives no target.
        if (editTextNodes.size() == 1) {
            targetNode = editTextNodes.get(0).getAccessibilityNodeInfo();
        } else if (editTextNodes.size() == 0 && focusNodes.size() > 0) {
            targetNode = focusNodes.get(0).getAccessibilityNodeInfo();
        } else {
            for (ElementInfo child : editTextNodes) {
                if (child.getAccessibilityNodeInfo() != null) {
                    if (child.getAccessibilityNodeInfo().isFocused()) targetNode = child.getAccessibilityNodeInfo();
                }
            }
        }
        if (targetNode == null) {
            return false;
        }
        int selectionStart = targetNode.getTextSelectionStart();
        int selectionEnd = targetNode.getTextSelectionEnd();
        // Unless the record asks for clearing, the new text goes into the current text at the
        // selection. A start of -1 means there is no selection, and the whole field is replaced.
        if (!getPageRecord().shouldClearInput() && selectionStart > -1) {
            StringBuilder sb;
            if (targetNode.getText() != null) {
                sb = new StringBuilder(targetNode.getText().toString());
            } else {
                sb = new StringBuilder();
            }
            // Example: text "abcd" with selection 1..3 and input "X" gives "aXd". A reversed or
            // out-of-range selection appends instead.
            if (selectionStart <= selectionEnd && selectionEnd <= sb.length()) {
                sb.replace(selectionStart, selectionEnd, inputText);
            } else {
                sb.append(inputText);
            }
            inputText = sb.toString();
        }
        Bundle bundle = new Bundle();
        bundle.putCharSequence(AccessibilityNodeInfo.ACTION_ARGUMENT_SET_TEXT_CHARSEQUENCE, inputText);
        return targetNode.performAction(AccessibilityNodeInfo.ACTION_SET_TEXT, bundle);
    }
}

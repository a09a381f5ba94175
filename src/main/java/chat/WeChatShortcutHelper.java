package chat;

import app.accessibility.UiAnalyzer;

import android.content.Context;
import android.os.Bundle;
import android.view.accessibility.AccessibilityNodeInfo;

import com.velsatro.rpa.model.GNode;
import com.velsatro.rpa.model.Shortcut;
import com.velsatro.rpa.model.ShortcutLog;
import com.velsatro.rpa.model.ShortcutPageRecord;
import com.velsatro.rpa.model.selector.AbsoluteNodeSelector;
import com.velsatro.rpa.model.selector.SelectorChain;

import util.ListUtils;

import java.util.List;
import java.util.regex.Pattern;

import actions.AutomationTask;

import player.ActionPlayer;

import app.automation.PlaybackController;

import pcg.talkbackplus.AssistantService;

/**
 * Sends text into WeChat through the accessibility service, either directly or by replaying a
 * built shortcut.
 */
public class WeChatShortcutHelper {
    public Context context;

    public WeChatShortcutHelper(Context ctx) {
        this.context = ctx;
    }

    // Sets the text directly on the root node; falls back to a recorded shortcut in WeChat
    public void sendTextToWeChat(String text) {
        boolean success = false;
        try {
            // Fast path: set text on the current root node; any failure or a false result falls
            // through to the shortcut.
            if (AssistantService.isServiceEnabled(context)
                    && UiAnalyzer.getInstance() != null
                    && UiAnalyzer.getInstance().getRootNode() != null) {
                Bundle args = new Bundle();
                args.putCharSequence(AccessibilityNodeInfo.ACTION_ARGUMENT_SET_TEXT_CHARSEQUENCE, text);
                success = UiAnalyzer.getInstance().getRootNode()
                        .performAction(AccessibilityNodeInfo.ACTION_SET_TEXT, args);
            }
        } catch (Exception ignored) {}
        // The fallback shortcut runs graph node 0 (tap the keyboard toggle) and then node 1 (type
        // the text). A failed tap still moves on, since the input may already be showing; a failed
        // input stops the run.
        if (success) return;
        Shortcut shortcut = new Shortcut();
        shortcut.setType(Shortcut.TYPE_MIX);
        shortcut.setPackageName("com.tencent.mm");
        shortcut.setAppLabel("微信");
        shortcut.setNeedBackAppHomeFirst(false);
        ShortcutPageRecord sendButton = buildSendButtonRecord();
        sendButton.setId(1);
        sendButton.setRetryCount(0);
        GNode sendGNode = new GNode().setDataId(sendButton.getId());
        sendGNode.setIndex(0);
        sendGNode.setDataIndex(0);
        sendGNode.setAction(sendButton.getAction());
        sendGNode.setBeforeWaitTime(0);
        sendGNode.setFail(GNode.INDEX_NEXT);
        sendGNode.setSuccess(GNode.INDEX_NEXT);
        ShortcutPageRecord input = buildTextInputRecord(text);
        // Input gets 2 retries 100 ms apart, covering the time the field takes to appear after the
        // tap.
        input.setRetryCount(2);
        input.setRetryInterval(100);
        input.setId(2);
        GNode inputGNode = new GNode().setDataId(input.getId());
        inputGNode.setIndex(1);
        inputGNode.setDataIndex(1);
        inputGNode.setAction(input.getAction());
        inputGNode.setBeforeWaitTime(0);
        inputGNode.setFail(GNode.INDEX_STOP);
        inputGNode.setSuccess(GNode.INDEX_NEXT);
        shortcut.setGraph(ListUtils.listOf(new GNode[]{sendGNode, inputGNode}));
        shortcut.setRecordList(ListUtils.listOf(new ShortcutPageRecord[]{sendButton, input}));
        if (AssistantService.isServiceEnabled(context)) {
            AssistantService.getInstance().getShortcutManager().runShortcut(shortcut);
        }
    }

    public final ShortcutPageRecord buildSendButtonRecord() {
        ShortcutPageRecord r = new ShortcutPageRecord();
        r.setAction(ShortcutPageRecord.ACTION_CLICK);
        SelectorChain sc = new SelectorChain();
        // Identifier is the current time in milliseconds and ties the graph node below to this
        // selector chain; two calls within the same millisecond would share an id.
        sc.identifier = System.currentTimeMillis();
        AbsoluteNodeSelector selector = new AbsoluteNodeSelector();
        selector.contentDescMatters = true;
        // Matches the clickable element whose content description is exactly "切换到键盘".
        selector.contentDescReg = Pattern.compile("^切换到键盘$");
        selector.clickableMatters = true;
        selector.shouldClickable = true;
        sc.customName = "发送按钮";
        sc.selectors.add(selector);
        r.setSelectorChainList(ListUtils.listOf(new SelectorChain[]{sc}));
        GNode g = new GNode().setDataId(sc.identifier);
        g.setDataIndex(0);
        r.setGraph(ListUtils.listOf(new GNode[]{g}));
        r.setEntryNodeIndex(0);
        // Called after the selectors are set so the record takes up the new configuration.
        r.restoreSelectorConf();
        return r;
    }

    public final ShortcutPageRecord buildTextInputRecord(String text) {
        ShortcutPageRecord r = new ShortcutPageRecord();
        r.setShortcutType(512);
        r.setAction(ShortcutPageRecord.ACTION_INPUT_CONSTANT_TEXT);
        r.setInputConstantText(text);
        return r;
    }

    /**
     * Opens an app through a shortcut that may scroll up to 15 times to find it. The callback gets
     * the initial elements when the task has found its node and the error code when it ends;
     * nothing runs if the service is off.
     */
    public void openAppShortcut(final String packageName, final String appName, ElementCallback callback) {
        Shortcut shortcut = new Shortcut();
        shortcut.setType(Shortcut.TYPE_MIX);
        shortcut.setPackageName(packageName);
        shortcut.setAppLabel(appName);
        shortcut.setNeedBackAppHomeFirst(false);

        ShortcutPageRecord openApp = new ShortcutPageRecord();
        openApp.setAction(ShortcutPageRecord.ACTION_FULL_PAGE_FIND);
        openApp.setShortcutType(512);
        openApp.setNeedScroll(true);
        openApp.setId(1);
        openApp.setRetryCount(0);
        openApp.setMaxScrollCount(15);
        openApp.setNeedScrollToStart(false);

        GNode openApp1 = new GNode().setDataId(openApp.getId());
        openApp1.setIndex(0);
        openApp1.setDataIndex(0);
        openApp1.setAction(openApp.getAction());
        openApp1.setBeforeWaitTime(0);
        openApp1.setFail(GNode.INDEX_STOP);
        openApp1.setSuccess(GNode.INDEX_NEXT);
        openApp.setGraph(ListUtils.listOf(new GNode[]{openApp1}));
        // The same node is the graph of both the record and the shortcut.
        shortcut.setGraph(ListUtils.listOf(new GNode[]{openApp1}));
        shortcut.setRecordList(ListUtils.listOf(new ShortcutPageRecord[]{openApp}));

        if (AssistantService.isServiceEnabled(this.context)) {
            AssistantService.getInstance().getShortcutManager().runShortcutWithListener(shortcut, null, new PlaybackController.PlaybackListener() {
                @Override
                public void onNodeFound(ActionPlayer task, AccessibilityNodeInfo root) {
                    if (callback != null && task instanceof AutomationTask) {
                        callback.onElementsReceived(((AutomationTask) task).getInitialElements());
                    }
                }

                @Override
                public void onError(int errorCode, String message, List<ShortcutLog.AutomationInfo> loopLog) {
                    if (callback != null) {
                        callback.onErrorCode(errorCode);
                    }
                }
            });
        }
    }
}

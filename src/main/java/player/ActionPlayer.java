package player;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.accessibility.AccessibilityNodeInfo;

import com.velsatro.rpa.model.ElementInfo;
import com.velsatro.rpa.model.GNode;
import com.velsatro.rpa.model.ShortcutLog;
import com.velsatro.rpa.model.ShortcutPageRecord;

import java.util.List;

import app.automation.AutomationThread;

/**
 * One step of a playback as the engine drives it (actions.AutomationTask is its implementation;
 * the engine's files call it ActionPlayer, PageHandler and ActionRunner).
 */
public interface ActionPlayer {
    boolean runAfter(ActionPlayer lastAction);

    void setRuntime(AutomationThread runtime);

    void setTaskListener(TaskListener listener);

    void setRunning(boolean running);

    boolean isRestartable();

    ShortcutPageRecord getPageRecord();

    GNode getNode();

    ElementInfo getElement();

    List<ElementInfo> getInitialElements();

    Bundle getResultBundle();

    Bitmap getCropBitmap();

    Bitmap getFullBitmap();

    String getLogText();

    /** What a step reports while it runs; every callback is optional. */
    interface TaskListener {
        default void onStep(int code, ShortcutLog.AutomationInfo automation, ShortcutPageRecord pageRecord, GNode groupNode) {
        }

        default void onTouch(ActionPlayer current, AccessibilityNodeInfo node, float x, float y) {
        }

        default void onScroll(ActionPlayer current, AccessibilityNodeInfo node) {
        }

        default void onLongClick(ActionPlayer current, AccessibilityNodeInfo node) {
        }

        default void onSwipe(ActionPlayer current, AccessibilityNodeInfo node, float x, float y) {
        }

        default void onClickDown(ActionPlayer current, AccessibilityNodeInfo node, float x, float y) {
            onTouch(current, node, x, y);
        }

        default void onClickUp(ActionPlayer current, AccessibilityNodeInfo node, float x, float y) {
        }

        default void onTap(ActionPlayer current, AccessibilityNodeInfo node, float x, float y) {
            onTouch(current, node, x, y);
        }

        default void onLongPress(ActionPlayer current, AccessibilityNodeInfo node, float x, float y) {
            onLongClick(current, node);
        }

        default void onNodeFound(ActionPlayer current, AccessibilityNodeInfo node) {
        }

        default void onNodeDone(ActionPlayer current, AccessibilityNodeInfo node) {
        }

        default void onActionStart(ActionPlayer current, AccessibilityNodeInfo node) {
        }

        default void onActionEnd(ActionPlayer current, AccessibilityNodeInfo node) {
        }
    }
}

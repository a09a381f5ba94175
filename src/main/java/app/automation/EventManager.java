package app.automation;

import android.view.accessibility.AccessibilityNodeInfo;

import com.velsatro.rpa.model.GNode;
import com.velsatro.rpa.model.ShortcutLog;
import com.velsatro.rpa.model.ShortcutPageRecord;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import player.ActionPlayer;

/**
 * The service's store of playback listeners (AssistantService.getDataStore()): every playback
 * event is published to each registered listener, e.g. the float ball that hides while a
 * shortcut runs.
 */
public class EventManager {
    private final List<PlaybackController.PlaybackListener> listeners = new CopyOnWriteArrayList<>();

    public void registerListener(PlaybackController.PlaybackListener listener) {
        if (listener != null && !listeners.contains(listener)) listeners.add(listener);
    }

    public void unregisterListener(PlaybackController.PlaybackListener listener) {
        listeners.remove(listener);
    }

    public void publishList(List<AutomationTask> nodes) {
        for (PlaybackController.PlaybackListener l : listeners) l.onListReady(nodes);
    }

    public void publishArray(PageNode[] array) {
        for (PlaybackController.PlaybackListener l : listeners) l.onArray(array);
    }

    public void publishPageEvent(int index, ShortcutLog.AutomationInfo info, ShortcutPageRecord record, GNode node) {
        for (PlaybackController.PlaybackListener l : listeners) l.onStep(index, info, record, node);
    }

    public void publishText(int statusCode, String extra, List<ShortcutLog.AutomationInfo> infos) {
        for (PlaybackController.PlaybackListener l : listeners) l.onError(statusCode, extra, infos);
    }

    public void publishTouch(ActionPlayer current, AccessibilityNodeInfo node, float x, float y) {
        for (PlaybackController.PlaybackListener l : listeners) l.onTouch(current, node, x, y);
    }

    public void publishScroll(ActionPlayer current, AccessibilityNodeInfo node) {
        for (PlaybackController.PlaybackListener l : listeners) l.onScroll(current, node);
    }

    public void publishLongClick(ActionPlayer current, AccessibilityNodeInfo node) {
        for (PlaybackController.PlaybackListener l : listeners) l.onLongClick(current, node);
    }

    public void publishSwipe(ActionPlayer current, AccessibilityNodeInfo node, float x, float y) {
        for (PlaybackController.PlaybackListener l : listeners) l.onSwipe(current, node, x, y);
    }
}

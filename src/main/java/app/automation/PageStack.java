package app.automation;

import com.velsatro.rpa.model.GNode;
import com.velsatro.rpa.model.ShortcutLog;
import com.velsatro.rpa.model.ShortcutPageRecord;

import player.ActionPlayer;
import util.ListUtils;

import java.util.LinkedList;
import java.util.List;

public class PageStack {
    public int count;
    public ShortcutPageRecord currentRecord;
    public ActionPlayer player;
    public List<ShortcutLog.AutomationInfo> automationInfos;
    public LinkedList<ShortcutPageRecord> pending;
    public AutomationTask tree;

    public PageStack() {
        this.pending = new LinkedList<>();
        this.automationInfos = ListUtils.newList();
    }

    private void enqueue(ShortcutPageRecord record) {
        // A null record is queued as it stands; a record whose action is 0 is skipped.
        if (record == null || record.getAction() != ShortcutPageRecord.ACTION_NONE) {
            pending.offer(record);
        }
    }

    public void incrementCount() {
        count++;
    }

    /**
     * Stores the polled record as the current one, so on an empty queue the current record becomes
     * null.
     */
    public ShortcutPageRecord pollNext() {
        currentRecord = pending.poll();
        return currentRecord;
    }

    public List<ShortcutLog.AutomationInfo> getAutomationInfos() {
        return automationInfos;
    }

    public ActionPlayer getPlayer() {
        return player;
    }

    public ShortcutPageRecord getCurrentRecord() {
        return currentRecord;
    }

    /**
     * Returns -1 when no tree is set; otherwise the tree's loop count.
     */
    public int getCurrentPageIndex() {
        if (getTree() != null) {
            return getTree().loopCount();
        }
        return -1;
    }

    /**
     * Needs a tree to be set; it reads the depth, max depth and node from it together with the
     * current record.
     */
    public PageNode snapshot() {
        return new PageNode(tree.currentDepth(), tree.getMaxDepth(), currentRecord, tree.currentNode());
    }

    public AutomationTask getTree() {
        return tree;
    }

    public int getCount() {
        return count;
    }

    /**
     * Rebuilds the queue from the tree and returns the number of records the tree holds. With
     * nodes, only the record for the first node after reset is queued, even though the returned
     * count is the whole record list. Without nodes, every record goes through enqueue, so records
     * with action 0 are dropped but still counted.
     */
    public int loadRecords() {
        if (tree == null) {
            return 0;
        }
        pending.clear();
        if (tree.hasNodes()) {
            tree.reset();
            GNode node = tree.currentNode();
            if (node == null) {
                return 0;
            }
            ShortcutPageRecord record = tree.findRecord(node);
            if (record != null) {
                pending.offer(record);
            }
            return tree.getRecords().size();
        }
        if (tree.getRecords() != null && tree.getRecords().size() > 0) {
            tree.getRecords().forEach(this::enqueue);
            return tree.getRecords().size();
        }
        return 0;
    }

    public boolean isQueueEmpty() {
        return pending == null || pending.isEmpty();
    }

    public void clearQueue() {
        pending.clear();
    }

    /**
     * When the tree cannot move further (null node), the current queue is left untouched.
     * Otherwise the queue is replaced by at most the one record for the new node.
     */
    public void advanceNode(boolean append) {
        if (tree == null) return;
        if (tree.hasNodes()) {
            GNode node = tree.moveNext(append);
            if (node == null) return;
            pending.clear();
            ShortcutPageRecord record = tree.findRecord(node);
            if (record != null) {
                pending.push(record);
            }
        }
    }

    public void resetCount() {
        count = 0;
    }

    public void setPlayer(ActionPlayer player) {
        this.player = player;
    }

    public void setCurrentRecord(ShortcutPageRecord record) {
        currentRecord = record;
    }

    public void setTree(AutomationTask tree) {
        this.tree = tree;
    }

    public void notifyPlayer(boolean busy) {
        if (player != null) {
            player.setRunning(busy);
        }
    }
}

/*
 * Bundles a ShortcutPageRecord and its GNode with an index and a depth, all four set once in the
 * constructor and read through getters, though the fields stay public.
 */
package app.automation;

import com.velsatro.rpa.model.GNode;
import com.velsatro.rpa.model.ShortcutPageRecord;

public class PageNode {
    public int index;
    public int depth;
    public ShortcutPageRecord pageRecord;
    public GNode node;

    public PageNode(int index, int depth, ShortcutPageRecord pageRecord, GNode node) {
        this.index = index;
        this.depth = depth;
        this.pageRecord = pageRecord;
        this.node = node;
    }

    public GNode getNode() {
        return node;
    }

    public ShortcutPageRecord getPageRecord() {
        return pageRecord;
    }
    public int getIndex() {
        return index;
    }
    public int getDepth() {
        return depth;
    }
}

/*
 * Pairs a start and end GNode with a mutable counter and level, both left at zero until callers
 * change them.
 */
package app.automation;

import com.velsatro.rpa.model.GNode;

public class NodeRange {
    public int count;
    public int level;

    public GNode startNode;
    public GNode endNode;

    public NodeRange(GNode startNode, GNode endNode) {
        this.startNode = startNode;
        this.endNode = endNode;
    }

    /**
     * Plain increment with no bound; callers read the running total through getCount.
     */
    public void incrementCount() {
        count++;
    }
    public int getCount() {
        return count;
    }

    public GNode getEndNode() {
        return endNode;
    }
    public GNode getStartNode() {
        return startNode;
    }

    public void setLevel(int level) {
        this.level = level;
    }
}

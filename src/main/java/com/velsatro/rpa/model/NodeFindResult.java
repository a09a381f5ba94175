/*
 * Carries the outcome of a node search as a success flag plus the ElementInfo list that was found.
 */
package com.velsatro.rpa.model;

import java.util.List;

public class NodeFindResult {
    private boolean success;
    private List<ElementInfo> resultNodes;

    /**
     * A failure result holds a null list, so callers check isSuccess or null before iterating.
     * createSuccessResult does not check its list, so a success can still carry a null or empty
     * list.
     */
    public static NodeFindResult createFailResult() {
        return new NodeFindResult(false, null);
    }

    public static NodeFindResult createSuccessResult(List<ElementInfo> resultNodes) {
        return new NodeFindResult(true, resultNodes);
    }

    public NodeFindResult(boolean success, List<ElementInfo> resultNodes) {
        this.success = success;
        this.resultNodes = resultNodes;
    }

    public List<ElementInfo> getResultNodes() {
        return resultNodes;
    }

    public boolean isSuccess() {
        return success;
    }

    public void setResultNodes(List<ElementInfo> resultNodes) {
        this.resultNodes = resultNodes;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }
}

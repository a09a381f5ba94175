/*
 * Locates on-screen accessibility elements for a step and keeps them as the elements later steps
 * act on. findNode waits for a window root, then either walks the page record's graph of selector
 * steps (findWithPreNode, walkGraph, findNodeWithScroll) or runs its single target chain
 * (findTargetNode). Each lookup goes through selectNodes, which resolves text variables, applies
 * the chain and orders multiple hits by how close they are to the recorded element. When a screen
 * yields nothing, the inherited scrollUntilCondition is driven with a ContentSource that re-reads
 * the root each time. A successful lookup is stored in matchedElements, which getInitialElements
 * returns and isReady turns into readiness.
 */
package actions;

import android.os.SystemClock;
import android.text.TextUtils;
import android.util.ArrayMap;
import android.view.accessibility.AccessibilityNodeInfo;

import app.accessibility2.AccessibilityHost;
import app.automation.AccessibilityWaiter;
import com.velsatro.rpa.model.ElementInfo;
import com.velsatro.rpa.model.GNode;
import com.velsatro.rpa.model.NodeFindResult;
import com.velsatro.rpa.model.ShortcutPageRecord;
import com.velsatro.rpa.model.selector.AbsoluteNodeSelector;
import com.velsatro.rpa.model.selector.NodeSelector;
import com.velsatro.rpa.model.selector.SelectorChain;
import util.ListUtils;
import com.velsatro.rpa.variate.Variate;
import app.api.VariateResult;

import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.BiFunction;
import java.util.stream.Collectors;

public class NodeFindAction extends ScrollAction{
    public boolean waiting;
    /**
     * Holds the last successful match list. It is null until a lookup succeeds, and failed lookups
     * leave it unchanged.
     */
    public List<ElementInfo> matchedElements;

    public NodeFindAction(ShortcutPageRecord pageRecord, AccessibilityHost environment, AccessibilityWaiter controller, GNode node) {
        super(pageRecord, environment, controller, node);
    }

    /**
     * Single-chain lookup; slow only lengthens the root wait from 200 to 1000 ms. After selection,
     * with inexistence set, an empty list is success and any hit is failure. Otherwise a
     * non-negative exact result count must equal the hit count. Every exception becomes a failed
     * result.
     */
    public NodeFindResult findTargetNode(SelectorChain targetSelectorChain, boolean slow) {
        try {
            if (targetSelectorChain == null) {
                // failed to find
                return NodeFindResult.createFailResult();
            }

            AccessibilityNodeInfo rootNode = null;

            long start = System.currentTimeMillis();
            long outTime = 200;
            if (slow) {
                outTime = 1000;
            }

            waiting = false;

            rootNode = getEnvironment().getRootNode();

            // wait until the root node is a real window root or the time is out
            while (isRunning() && rootNode != null && rootNode.getParent() == null) {
                long time = System.currentTimeMillis();
                if (time - start < outTime) {
                    getController().sleepQuietly(100);
                    rootNode = getEnvironment().getRootNode();
                } else {
                    break;
                }
            }

            if (!isRunning()) {
                addLog("automation is stop");
                return NodeFindResult.createFailResult();
            }

            if (rootNode == null) {
                addLog("no root node");
                return NodeFindResult.createFailResult();
            }

            // A copy of the root is wrapped, honouring the chain's ignoreWebView flag, and
            // elements outside the current screen bounds are filtered out before selection.
            ElementInfo currentElement = new ElementInfo(AccessibilityNodeInfo.obtain(rootNode), true, true, 0, targetSelectorChain.ignoreWebView);

            currentElement.filterOutScreen(getEnvironment().getScreenBounds().width(), getEnvironment().getScreenBounds().height());

            setElement(currentElement);

            List<ElementInfo> list = selectNodes(targetSelectorChain, currentElement);
            if (list.size() == 0) {
                // Each scroll step re-reads the root without copying it or filtering off-screen
                // elements, with ignoreWebView false. The hits are kept in elements for
                // getElementList.
                ContentSource source = new ContentSource() {
                    public List<ElementInfo> elements;
                    @Override
                    public boolean hasContent() {
                        AccessibilityNodeInfo rootInfo = getEnvironment().getRootNode();
                        if (rootInfo == null) {
                            return false;
                        }

                        ElementInfo element = new ElementInfo(rootInfo, true, true, 0, false);
                        setElement(element);
                        elements = selectNodes(targetSelectorChain, element);
                        if (elements.size() > 0) {
                            return true;
                        }
                        return false;
                    }

                    @Override
                    public List<ElementInfo> getElementList() {
                        return elements;
                    }
                };

                boolean found = scrollUntilCondition(source);

                if (found) {
                    list = source.getElementList();
                }
                // Checked after scrolling, so a stopped run fails instead of reporting a partial
                // search.
                if (!isRunning()) {
                    addLog("automation is stop");
                    return NodeFindResult.createFailResult();
                }
            }

            if (list.size() == 0) {
                if (!targetSelectorChain.inexistence) {
                    addLog("no result");
                }
                return targetSelectorChain.inexistence ? NodeFindResult.createSuccessResult(list) : NodeFindResult.createFailResult();
            } else if (targetSelectorChain.inexistence) {
                addLog("result count should be 0 but find more than 0 ");
                return NodeFindResult.createFailResult();
            }

            // A negative exact count such as -1 disables this check; an exact count of 1 with 2
            // hits fails.
            if (getPageRecord().getExactResultCount() > -1 && getPageRecord().getExactResultCount() != list.size()) {
                addLog("result count not match chain's exact result count config");
                return NodeFindResult.createFailResult();
            }

            setMatchedElements(list);

            return NodeFindResult.createSuccessResult(list);
        } catch (Exception e) {
            addLog("find node exception: " + e.getMessage());
            return NodeFindResult.createFailResult();
        }
    }

    /**
     * Walks the graph from startIndex, running each node's chain and following its success or fail
     * index. An index of -1 on the branch taken ends the walk with that node's result. A negative
     * start index gives immediate success with no elements.
     */
    public final NodeFindResult walkGraph(int startIndex, ElementInfo root) {
        if (startIndex < 0) {
            // -1 is success
            return NodeFindResult.createSuccessResult(ListUtils.newList());
        }

        List<GNode> graph = getPageRecord().getGraph();
        
        Map<Integer, Integer> nodeCounts = new ArrayMap<>();

        GNode node = graph.get(startIndex);
        while (node != null && isRunning()) {
            int index = node.getIndex();
            // Visits are counted per node index. A node is entered at most six times (counts 0 to
            // 5) before the walk breaks with a failure, which stops success and fail cycles from
            // looping forever.
            int count = nodeCounts.getOrDefault(index, 0);
            if (count > 5) {
                break;
            }
            nodeCounts.put(index, count + 1);

            // Every node is evaluated against the same root snapshot, although a scroll fallback
            // may read newer roots.
            NodeFindResult result = findNodeWithScroll(node, root);

            // success -1 means end
            if (result.isSuccess() && node.getSuccess() == -1) {
                return result;
            }
            // fail -1 means end
            // means process failed
            if (!result.isSuccess() && node.getFail() == -1) {
                return result;
            }

            // Transitions index the graph list by position, while visit counts use
            // node.getIndex(). A branch value below -1 changes nothing, so the same node is
            // retried until it reaches its visit cap.
            if (result.isSuccess() && node.getSuccess() > -1) {
                // success
                node = graph.get(node.getSuccess());
            } else if (!result.isSuccess() && node.getFail() > -1) {
                // failed
                node = graph.get(node.getFail());
            }
        }

        return NodeFindResult.createFailResult();
    }

    /**
     * A list is returned unchanged when no element path was recorded. With a recorded parent (path
     * index 1), only elements whose parent matches it survive, which may empty the list. If more
     * than one element survives, they are ordered by distance from the recorded element (path
     * index 0), using positions normalised to each screen's size. The ordering is skipped when the
     * recorded screen size is unknown.
     */
    public final List<ElementInfo> filterAndSortByPosition(List<ElementInfo> list) {
        if (getPageRecord().getElementPath() == null || getPageRecord().getElementPath().size() == 0) {
            return list;
        }
        if (getPageRecord().getElementPath().size() > 1) {
            list = list.stream().filter(element -> isSameParentAsPath(element)).collect(Collectors.toList());
        }

        if (list != null && list.size() > 1) {
            if (getPageRecord().getScreenHeight() > 0 && getPageRecord().getScreenWidth() > 0) {
                ElementInfo e = getPageRecord().getElementPath().get(0);

                // Gives the recorded top-left as a fraction of the recorded screen, e.g. left 540
                // of width 1080 gives x 0.5, and top 960 of height 1920 gives y 0.5.
                float x = (float) e.bounds.left / (float) getPageRecord().getScreenWidth();
                float y = (float) e.bounds.top / (float) getPageRecord().getScreenHeight();

                int screenWidth = getEnvironment().getScreenBounds().width();
                int screenHeight = getEnvironment().getScreenBounds().height();

                list = list.stream().sorted((a, b) -> {
                    return compareDistance(screenWidth, screenHeight, y, x, a, b);
                }).collect(Collectors.toList());
            }
        }

        return list;
    }

    private boolean isSameParentAsPath(ElementInfo element) {
        // An element without a parent never matches.
        if (element.getParent() == null) {
            return false;
        }
        // compare with the recorded parent
        ElementInfo p = getPageRecord().getElementPath().get(1);
        // A null recorded class name skips the class check, and an empty recorded text or
        // description accepts any parent text.
        if (p.className != null && !p.className.equals(element.getParent().className)) {
            return false;
        }
        if (!TextUtils.isEmpty(p.getTextOrDescription())) {
            return p.getTextOrDescription().equals(element.getParent().getTextOrDescription());
        } else {
            return true;
        }
    }

    /**
     * Note that y comes before x in the parameters. Squared distances are compared, which gives
     * the same order as true distances. From (0.5, 0.5), a candidate at (0.5, 0.6) scores 0.01 and
     * sorts before one at (0.2, 0.5), which scores 0.09. Candidate positions are normalised to the
     * current screen.
     */
    public static int compareDistance(int screenWidth, int screenHeight, float y, float x, ElementInfo a, ElementInfo b) {
        float ax = (float) a.bounds.left / (float) screenWidth;
        float ay = (float) a.bounds.top / (float) screenHeight;
        float bx = (float) b.bounds.left / (float) screenWidth;
        float by = (float) b.bounds.top / (float) screenHeight;

        double da = (Math.pow((ay - y), 2) + Math.pow((ax - x), 2));
        double db = (Math.pow((by - y), 2) + Math.pow((bx - x), 2));

        if (da < db) {
            return -1;
        } else if (da > db) {
            return 1;
        } else {
            return 0;
        }
    }

    /**
     * Runs the chain that the graph node points to through its data index against root, scrolling
     * if nothing matches. It then applies the same inexistence and exact-count rules as
     * findTargetNode. The exact count comes from the page record, so it applies to every node's
     * chain alike.
     */
    public final NodeFindResult findNodeWithScroll(GNode node, ElementInfo root) {
        SelectorChain chain = getPageRecord().getSelectorChainList().get(node.getDataIndex());
        List<ElementInfo> list = selectNodes(chain, root);

        // The root is recorded as the current element, though the scroll fallback may replace it
        // with newer snapshots.
        setElement(root);

        if (list.size() == 0) {
            // the chain has no result, if in scroll, try scroll find
            ContentSource source = new ContentSource() {
                public List<ElementInfo> elements;
                @Override
                public boolean hasContent() {
                    AccessibilityNodeInfo rootInfo = getEnvironment().getRootNode();
                    if (rootInfo == null) {
                        return false;
                    }

                    ElementInfo element = new ElementInfo(rootInfo, true, true, 0, false);
                    setElement(element);
                    elements = selectNodes(chain, element);
                    if (elements.size() > 0) {
                        return true;
                    }
                    return false;
                }

                @Override
                public List<ElementInfo> getElementList() {
                    return elements;
                }
            };

            boolean found = scrollUntilCondition(source);

            if (found) {
                list = source.getElementList();
            } else {
                addLog("scroll find no result");
            }
            if (!isRunning()) {
                addLog("automation is stop");
                return NodeFindResult.createFailResult();
            }
        }

        if (list == null || list.size() == 0) {
            if (! chain.inexistence) {
                addLog("no result");
            }
            // null means no result
            return chain.inexistence ? NodeFindResult.createSuccessResult(list) : NodeFindResult.createFailResult();
        }

        if (chain.inexistence) {
            addLog("result count should be 0 but find more than 0");
            return NodeFindResult.createFailResult();
        }

        if (getPageRecord().getExactResultCount() > -1 && getPageRecord().getExactResultCount() != list.size()) {
            addLog("result count not match chain's exact result count config");
            return NodeFindResult.createFailResult();
        }

        setMatchedElements(list);

        return NodeFindResult.createSuccessResult(list);
    }

    /**
     * Before the chain is applied, each absolute selector that wants a variable but has no fixed
     * text gets its text from the state listener, and that call blocks on join. The selector is
     * changed in place and marked textMatters, so later runs of the same chain reuse the value
     * without asking again.
     */
    public final List<ElementInfo> selectNodes(SelectorChain currentChain, ElementInfo root) {
        addLog("execute chain: " + currentChain.toString());

        List<NodeSelector> selectors = currentChain.selectors;
        if (selectors != null) {
            try {
                for (NodeSelector selector : selectors) {
                    // must be absolute
                    if (selector instanceof AbsoluteNodeSelector) {
                        AbsoluteNodeSelector absoluteSelector = (AbsoluteNodeSelector) selector;
                        if (absoluteSelector.textVariateMatters && !absoluteSelector.textMatters) {
                            Variate variate = findVariate(absoluteSelector.matchTextVariateKey);
                            if (variate != null) {
                                VariateResult result = getEnvironment().getStateListener().requestVariateValue(getRecordIndex(), getRecordText(), variate).join();
                                if (result != null) {
                                    absoluteSelector.matchText = result.getValue();
                                    absoluteSelector.textMatters = true;
                                }
                            }
                        }
                    }
                }
            } catch (Exception e) {
                // A failed variable lookup yields an empty list, which callers treat like no
                // match.
                addLog("get variate value exception: " + e.getMessage());
                return ListUtils.newList();
            }
        }

        List<ElementInfo> list = currentChain.getNode(root);

        // Only multiple hits are filtered and ordered; a single hit is kept as it is.
        if (list != null && list.size() > 0) {
            if (list.size() > 1) {
                // filter and sort by the recorded element path
                list = filterAndSortByPosition(list);
            } else {
                addLog("exclude nodes out screen");
            }
        }

        // Callers never get null back; a null result from the chain becomes an empty list.
        if (list == null) {
            return ListUtils.newList();
        }

        return list;
    }

    /**
     * Turns environment events on, then waits up to 5000 ms for a root. Each attempt also asks the
     * controller to wait for an idle window and ignores any error from it. Selector configuration
     * is loaded once, on first use. A graph takes priority over the target chain, and a record
     * with neither fails.
     */
    public NodeFindResult findNode() {
        getEnvironment().setEventsEnabled(true);
        AccessibilityNodeInfo rootNode = getEnvironment().getRootNode();
        long time = SystemClock.uptimeMillis();
        while (rootNode == null) {
            if (SystemClock.uptimeMillis() - time > 5000) {
                addLog("wait root node timeout");
                break;
            }

            rootNode = getEnvironment().getRootNode();
            try {
                getController().waitForIdleWindow(200, 500);
            } catch (Exception e) {
                // ignore
            }
        }

        if (rootNode == null) {
            return NodeFindResult.createFailResult();
        }

        NodeFindResult result = null;

        if (! getPageRecord().isChainConfLoaded()) {
            getPageRecord().loadSelectorConf();
        }

        if (getPageRecord().hasGraph()) {
            // find in graph
            result = findWithPreNode();
        } else if (getPageRecord().getTargetSelectorChain() != null) {
            result = findTargetNode(getPageRecord().getTargetSelectorChain(), false);
        }

        if (result == null) {
            result = NodeFindResult.createFailResult();
        }

        return result;
    }

    /**
     * Fails at once if there is no root. With a pre node, the graph is walked from it on a fresh
     * root snapshot every 200 ms until it succeeds or the pre timeout passes, with the timeout
     * raised to at least 100 ms. The last snapshot is then used to walk from the entry node, even
     * if the pre walk never succeeded. A new snapshot is taken only if none was. Any exception
     * gives a failure.
     */
    public final NodeFindResult findWithPreNode() {
        try {
            ShortcutPageRecord record = getPageRecord();

            ElementInfo startElement = null;
            AccessibilityNodeInfo rootNode = getEnvironment().getRootNode();
            if (rootNode == null) {
                return NodeFindResult.createFailResult();
            }

            // find pre node at first
            // find pre-node and walk through the graph
            if (record.getPreNodeIndex() > -1) {
                long startTime = SystemClock.uptimeMillis();
                long outTime = record.getPreOutTime();
                if (outTime < 100) {
                    outTime = 100;
                }
                int count = 1;
                while (true) {
                    if (SystemClock.uptimeMillis() - startTime < outTime) {
                        try {
                            AccessibilityNodeInfo node = getEnvironment().getRootNode();
                            if (node != null) {
                                ElementInfo startAction = new ElementInfo(AccessibilityNodeInfo.obtain(node), true, true, 0, false);
                                // the latest element is used even if the pre node is not found
                                startElement = startAction;

                                startAction.filterOutScreen(getEnvironment().getScreenBounds().width(), getEnvironment().getScreenBounds().height());

                                // wait for pre node success
                                NodeFindResult result = walkGraph(getPageRecord().getPreNodeIndex(), startAction);
                                if (result.isSuccess()) {
                                    break;
                                }
                            }
                        } catch (Exception e) {
                            // retry
                        }
                        count ++;
                        getController().sleepQuietly(200);
                    } else {
                        break;
                    }
                }
            }

            if (startElement == null) {
                AccessibilityNodeInfo node = getEnvironment().getRootNode();
                if (node == null) {
                    // failed to find
                    return NodeFindResult.createFailResult();
                }

                startElement = new ElementInfo(AccessibilityNodeInfo.obtain(node), true, true, 0, false);

                startElement.filterOutScreen(getEnvironment().getScreenBounds().width(), getEnvironment().getScreenBounds().height());
            }

            // walk through the graph
            return walkGraph(record.getEntryNodeIndex(), startElement);
        } catch (Exception e) {
            // ignore
        }
        return NodeFindResult.createFailResult();
    }

    /**
     * Finds the step's nodes, then scrolls on while the callback asks for more (returns true),
     * handing it all nodes found so far and the ones new on each screen.
     */
    public NodeFindResult findNodes(BiFunction<List<ElementInfo>, List<ElementInfo>, Boolean> callback) {
        NodeFindResult result = findNode();
        if (callback == null || !result.isSuccess() || result.getResultNodes() == null) {
            return result;
        }
        List<ElementInfo> all = ListUtils.newList();
        all.addAll(result.getResultNodes());
        // The first call passes the same list as both all and new nodes. If it returns false, the
        // plain lookup result is returned without scrolling.
        if (!callback.apply(all, all)) {
            return result;
        }
        scrollUntilCondition(new ContentSource() {
            @Override
            public boolean hasContent() {
                // Each screen repeats the full lookup, including the root wait and any graph walk.
                NodeFindResult next = findNode();
                List<ElementInfo> fresh = ListUtils.newList();
                if (next.isSuccess() && next.getResultNodes() != null) {
                    for (ElementInfo e : next.getResultNodes()) {
                        boolean seen = false;
                        for (ElementInfo a : all) {
                            // A node is new when no element already collected holds an equal
                            // AccessibilityNodeInfo.
                            seen |= Objects.equals(a.getAccessibilityNodeInfo(), e.getAccessibilityNodeInfo());
                        }
                        if (!seen) {
                            fresh.add(e);
                        }
                    }
                }
                all.addAll(fresh);
                // Returns true only when this screen brought new nodes and the callback asks for
                // no more. A screen with nothing new gives false without calling the callback.
                return !fresh.isEmpty() && !callback.apply(all, fresh);
            }

            @Override
            public List<ElementInfo> getElementList() {
                return all;
            }
        });
        // Reports success with everything collected, however scrolling ended.
        return NodeFindResult.createSuccessResult(all);
    }

    @Override
    public boolean isReady() {
        NodeFindResult result = findNode();
        boolean ready = result != null && result.isSuccess();

        // An extra step reports ready even when its lookup failed.
        if (getNode() != null && getNode().isExtraStep()) {
            // extra step should not affect
            ready = true;
        }

        return ready;
    }

    public final void setMatchedElements(List<ElementInfo> matchedElements) {
        this.matchedElements = matchedElements;
    }

    @Override
    public List<ElementInfo> getInitialElements() {
        // Never returns null; before any successful lookup it returns an empty list.
        if (matchedElements == null) {
            return ListUtils.newList();
        }
        return matchedElements;
    }
}

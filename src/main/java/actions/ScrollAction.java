package actions;

import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.text.TextUtils;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;

import com.velsatro.rpa.model.ElementInfo;
import com.velsatro.rpa.model.GNode;
import com.velsatro.rpa.model.ShortcutPageRecord;
import com.velsatro.rpa.model.selector.SelectorChain;

import app.accessibility2.AccessibilityHost;

import util.ListUtils;

import app.automation.AccessibilityWaiter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.TimeoutException;
import java.util.function.Function;
import java.util.stream.Collectors;

/**
 * Base for scroll steps: finds a main scroll node and a wrap (secondary) node, then scrolls them
 * backward until a condition holds or a count runs out.
 */
public abstract class ScrollAction extends AutomationTask {
    public AccessibilityNodeInfo mainNode;

    public ScrollAction(ShortcutPageRecord pageRecord, AccessibilityHost accessibilityService, AccessibilityWaiter accessibilityController, GNode gNode) {
        super(pageRecord, accessibilityService, accessibilityController, gNode);
    }

    public AccessibilityNodeInfo wrapNode;

    /**
     * With a condition, it checks, scrolls the wrap node up to maxCount times, then scrolls the
     * main node once, repeating up to maxCount outer rounds. Without one, it scrolls the main node
     * backward getScrollCount times. It returns true on every path, including when no node is
     * found.
     */
    public boolean scrollUntilCondition(ContentSource fun) {
        int maxCount = getPageRecord().getMaxScrollCount();
        boolean timeout = false;
        if (fun != null) {
            if (!resolveScrollNodes()) {
                return true;
            }
            if (mainNode == null) {
                return true;
            }
            if (getPageRecord().isNeedScrollToStart()) {
                getController().scrollToPosition(mainNode, maxCount);
            }
            if (fun.hasContent()) {
                return true;
            }
            // Stops early after a main-node scroll produced no scroll event within 500 ms, which
            // is taken to mean the list is at its end.
            for (int i = 0; i < maxCount && !timeout; i++) {
                // Nodes are resolved again on each round because scrolling can replace the view
                // hierarchy.
                if (!resolveScrollNodes()) {
                    return true;
                }
                if (wrapNode != null && !wrapNode.equals(mainNode)) {
                    if (getPageRecord().isNeedScrollToStart()) {
                        getController().scrollToPosition(wrapNode, maxCount);
                    }
                    if (fun.hasContent()) {
                        return true;
                    }
                    for (int j = 0; j < maxCount; j++) {
                        try {
                            if (!isRunning()) {
                                return true;
                            }
                            // Pauses the run while the controller is in the resumed state, then
                            // checks again whether the task was stopped during the pause.
                            if (getController().isResumed() && isEnabled()) {
                                notifyListener(5, null);
                                getController().suspend();
                                if (!isRunning()) {
                                    return true;
                                }
                            }
                            if (wrapNode == null) {
                                return true;
                            }
                            notifyListener(104, null);
                            // A timeout ends only the inner wrap loop; the main node is still
                            // scrolled afterward.
                            getController().runAndWaitForEvent(() -> actOnSecondaryNode(), ScrollAction::isScrollEventForSecondary, 500);
                            getController().waitForIdle();
                        } catch (TimeoutException e) {
                            break;
                        } catch (Exception e) {
                        }
                        if (fun.hasContent()) {
                            return true;
                        }
                    }
                }
                try {
                    if (!isRunning()) {
                        return true;
                    }
                    if (mainNode == null) {
                        return true;
                    }
                    notifyListener(104, null);
                    getController().runAndWaitForEvent(() -> actOnPrimaryNode(), ScrollAction::isScrollEventForPrimary, 500);
                    getController().waitForIdle();
                } catch (TimeoutException e) {
                    timeout = true;
                } catch (Exception e) {
                }
                if (fun.hasContent()) {
                    return true;
                }
                if (getController().isResumed() && isEnabled()) {
                    notifyListener(5, null);
                    getController().suspend();
                    if (!isRunning()) {
                        return true;
                    }
                }
            }
        } else {
            int count = getPageRecord().getScrollCount();
            if (count == 0) {
                return true;
            }
            if (!resolveScrollNodes()) {
                return true;
            }
            if (mainNode == null) {
                return true;
            }
            if (getPageRecord().isNeedScrollToStart()) {
                getController().scrollToPosition(mainNode, maxCount);
            }
            // Runs with a 50 ms gap between scrolls and no event wait, so a node that cannot
            // scroll still uses up the count.
            while (count > 0) {
                if (!isRunning()) {
                    return true;
                }
                if (getController().isResumed() && isEnabled()) {
                    notifyListener(5, null);
                    getController().suspend();
                    if (!isRunning()) {
                        return true;
                    }
                }
                getController().scrollBackward(mainNode);
                getController().sleepQuietly(50);
                count--;
            }
        }
        return true;
    }

    private void actOnNode(AccessibilityNodeInfo node) {
        getController().scrollBackward(node);
    }

    public static boolean isScrollEventForNode(AccessibilityEvent event) {
        return event != null && event.getEventType() == AccessibilityEvent.TYPE_VIEW_SCROLLED;
    }

    private void actOnSecondaryNode() {
        getController().scrollBackward(wrapNode);
    }

    public static boolean isScrollEventForSecondary(AccessibilityEvent event) {
        return event != null && event.getEventType() == AccessibilityEvent.TYPE_VIEW_SCROLLED;
    }

    private void actOnPrimaryNode() {
        getController().scrollBackward(mainNode);
    }

    public static boolean isScrollEventForPrimary(AccessibilityEvent event) {
        return event != null && event.getEventType() == AccessibilityEvent.TYPE_VIEW_SCROLLED;
    }

    private void actOnSecondaryNodeRetry() {
        getController().scrollBackward(wrapNode);
    }

    public static boolean isScrollEventForSecondaryRetry(AccessibilityEvent event) {
        return event != null && event.getEventType() == AccessibilityEvent.TYPE_VIEW_SCROLLED;
    }

    private void actOnPrimaryNodeRetry() {
        getController().scrollBackward(mainNode);
    }

    public static boolean isScrollEventForPrimaryRetry(AccessibilityEvent event) {
        return event != null && event.getEventType() == AccessibilityEvent.TYPE_VIEW_SCROLLED;
    }

    /**
     * Unlike scrollUntilCondition, this returns false as soon as the predicate fails on a checked
     * node, including before the first scroll; it returns true when the count runs out, the task
     * stops, or nodes cannot be resolved.
     */
    public boolean scrollUntilMatched(Function<AccessibilityNodeInfo, Boolean> function) {
        int maxCount = getPageRecord().getMaxScrollCount();
        boolean timeout = false;
        if (function != null) {
            if (!resolveScrollNodes()) {
                return true;
            }
            if (mainNode == null) {
                return true;
            }
            if (getPageRecord().isNeedScrollToStart()) {
                getController().scrollToPosition(mainNode, maxCount);
            }
            if (function.apply(mainNode)) {
                // Each outer round requires the predicate to hold for the wrap node before
                // scrolling it, and for the main node after scrolling it.
                for (int i = 0; i < maxCount && !timeout; i++) {
                    if (!resolveScrollNodes()) {
                        return true;
                    }
                    if (wrapNode != null && !wrapNode.equals(mainNode)) {
                        if (getPageRecord().isNeedScrollToStart()) {
                            getController().scrollToPosition(wrapNode, maxCount);
                        }
                        if (function.apply(wrapNode)) {
                            for (int j = 0; j < maxCount; j++) {
                                try {
                                    if (!isRunning()) {
                                        return true;
                                    }
                                    if (wrapNode == null) {
                                        return true;
                                    }
                                    if (getController().isResumed() && isEnabled()) {
                                        notifyListener(5, null);
                                        getController().suspend();
                                        if (!isRunning()) {
                                            return true;
                                        }
                                    }
                                    notifyListener(104, null);
                                    getController().runAndWaitForEvent(() -> actOnSecondaryNodeRetry(), ScrollAction::isScrollEventForSecondaryRetry, 500);
                                    getController().waitForIdle();
                                } catch (TimeoutException e) {
                                    break;
                                } catch (Exception e) {
                                }
                                if (!function.apply(wrapNode)) {
                                    return false;
                                }
                            }
                        } else {
                            return false;
                        }
                    }
                    try {
                        if (!isRunning()) {
                            return true;
                        }
                        if (mainNode == null) {
                            return true;
                        }
                        notifyListener(104, null);
                        getController().runAndWaitForEvent(() -> actOnPrimaryNodeRetry(), ScrollAction::isScrollEventForPrimaryRetry, 500);
                        getController().waitForIdle();
                    } catch (TimeoutException e) {
                        timeout = true;
                    } catch (Exception e) {
                    }
                    if (!function.apply(mainNode)) {
                        return false;
                    }
                    if (getController().isResumed() && isEnabled()) {
                        notifyListener(5, null);
                        getController().suspend();
                        if (!isRunning()) {
                            return true;
                        }
                    }

                }
            } else {
                return false;
            }
        } else {
            // A count of 0 skips scrolling and node lookup entirely.
            int count = getPageRecord().getScrollCount();
            if (count == 0) {
                return true;
            }
            if (!resolveScrollNodes()) {
                return true;
            }
            if (mainNode == null) {
                return true;
            }
            if (getPageRecord().isNeedScrollToStart()) {
                getController().scrollToPosition(mainNode, maxCount);
            }
            while (count > 0) {
                if (isRunning()) {
                    if (getController().isResumed() && isEnabled()) {
                        notifyListener(5, null);
                        getController().suspend();
                        if (!isRunning()) {
                            return true;
                        }
                    }
                    getController().scrollBackward(mainNode);
                    getController().sleepQuietly(50);
                    count--;
                } else {
                    return true;
                }
            }
        }
        return true;
    }

    /**
     * Prefers the resolved nodes, wrap node first and never the same reference twice; with neither
     * found, falls back to every scrollable node in the window except ViewPagers.
     */
    public boolean clickTargets() {
        resolveScrollNodes();
        List<AccessibilityNodeInfo> candidate;
        if (mainNode == null && wrapNode == null) {
            candidate = collectClickableNodes();
        } else {
            candidate = ListUtils.newArrayList();
            if (wrapNode != null) {
                candidate.add(wrapNode);
            }
            if (mainNode != null && mainNode != wrapNode) {
                candidate.add(mainNode);
            }
        }
        return clickFirstAvailable(candidate);
    }

    /**
     * Tries the candidates in order and returns true at the first one whose scroll produces a
     * scroll event within 500 ms. It removes failed entries from the caller's list and returns
     * false when all of them time out.
     */
    public final boolean clickFirstAvailable(List<AccessibilityNodeInfo> candidate) {
        if (candidate.size() == 0) return false;
        AccessibilityNodeInfo currNode = candidate.get(0);
        try {
            getController().runAndWaitForEvent(() -> actOnNode(currNode), ScrollAction::isScrollEventForNode, 500);
            return true;
        } catch (TimeoutException e) {
            candidate.remove(0);
            return candidate.size() > 0 && clickFirstAvailable(candidate);
        }
    }

    //滑动到起点
    public boolean scrollToStart() {
        if (!resolveScrollNodes()) {
            return true;
        }
        if (mainNode == null) {
            return true;
        }
        if (!getPageRecord().isNeedScrollToStart()) {
            return true;
        }
        int maxCount = getPageRecord().getMaxScrollCount();
        try {
            getController().scrollToPosition(mainNode, maxCount);
            getController().waitForIdle();
        } catch (TimeoutException e) {
        }
        return true;
    }

    /**
     * Finds scrollable nodes in the current window tree and sets mainNode and wrapNode.
     */
    public boolean locateScrollTargets() {
        // find
        AccessibilityNodeInfo rootNode = AccessibilityNodeInfo.obtain(getEnvironment().getRootNode());
        if (rootNode == null) {
            return false;
        }
        List<ElementInfo> scrollNodes = collectScrollableNodes(new ElementInfo(rootNode, true, true, 0));

        if (scrollNodes.size() == 0) {
            return false;
        }
        // default
        mainNode = scrollNodes.get(0).getAccessibilityNodeInfo();
        AccessibilityNodeInfo thisScrollNode = scrollNodes.get(0).getAccessibilityNodeInfo();
        if (hasScrollableNode(getPageRecord().getElementPath())) {
            for (int i = 0; i < getPageRecord().getElementPath().size(); i++) {
                ElementInfo node = getPageRecord().getElementPath().get(i);
                if (node.scrollable) {
                    ElementInfo thisSnode = null;
                    // Searches from the deepest end of the breadth-first list, so the lowest
                    // matching node wins. With a recorded resource id, only an id match counts;
                    // otherwise the class must match and the candidate must have no id.
                    for (int j = scrollNodes.size() - 1; j > -1; j--) {
                        ElementInfo n = scrollNodes.get(j);
                        // match resource id
                        if (!TextUtils.isEmpty(node.resourceId)) {
                            if (node.resourceId.equals(n.resourceId)) {
                                thisSnode = n;
                                break;
                            }
                            continue;
                        }
                        // match class name
                        if (!TextUtils.isEmpty(n.className)) {
                            if (n.className.equals(node.className) && TextUtils.isEmpty(n.resourceId)) {
                                thisSnode = n;
                                break;
                            }
                        }
                    }
                    // Only the first scrollable entry on the path is tried; when nothing matches,
                    // wrapNode becomes null rather than falling back to the first node.
                    thisScrollNode = thisSnode == null ? null : thisSnode.getAccessibilityNodeInfo();
                    break;
                }
            }
        } else if (this instanceof ImageMatchAction) {
            // calc match point
            ElementInfo thisSnode = null;
            Rect boundsInScreen = getEnvironment().getScreenBounds();
            int screenWidth = getPageRecord().getScreenWidth();
            float scale = 1f;
            if (boundsInScreen != null && screenWidth > 0) {
                // Recorded coordinates are scaled from the recorded screen width to the current
                // width, for example 1440 / 1080 gives 1.333. With no bounds or a zero width, the
                // scale stays 1.
                scale = ((float) boundsInScreen.width() / screenWidth);
            }
            if (getPageRecord().getPicFloats() != null && getPageRecord().getPicFloats().length >= 4) {
                // avg
                float tlx = getPageRecord().getPicFloats()[0][0];
                float tly = getPageRecord().getPicFloats()[0][1];
                float trx = getPageRecord().getPicFloats()[1][0];
                float try_ = getPageRecord().getPicFloats()[1][1];
                float blx = getPageRecord().getPicFloats()[2][0];
                float bly = getPageRecord().getPicFloats()[2][1];
                float brx = getPageRecord().getPicFloats()[3][0];
                float bry = getPageRecord().getPicFloats()[3][1];
                // The match centre is the mean of the four recorded corners; only the first four
                // rows of getPicFloats are used.
                float mAvgX = (tlx + trx + blx + brx) / 4f * scale;
                float mAvgY = (tly + try_ + bly + bry) / 4f * scale;
                thisSnode = findNodeAtPoint(scrollNodes, mAvgX, mAvgY);
                thisScrollNode = thisSnode == null ? scrollNodes.get(0).getAccessibilityNodeInfo() : thisSnode.getAccessibilityNodeInfo();
            } else {
                thisScrollNode = scrollNodes.get(0).getAccessibilityNodeInfo();
            }
        } else if (this instanceof ColorClickStep) {
            // for color
            PointF clickColorPos = getPageRecord().getClickColorPos();
            if (clickColorPos != null) {
                ElementInfo thisSnode = null;
                Rect boundsInScreen = getEnvironment().getScreenBounds();
                int screenWidth = getPageRecord().getScreenWidth();
                float scale = 1f;
                if (boundsInScreen != null && screenWidth > 0) {
                    scale = ((float) boundsInScreen.width() / screenWidth);
                }
                thisSnode = findNodeAtPoint(scrollNodes, clickColorPos.x * scale, clickColorPos.y * scale);
                thisScrollNode = thisSnode == null ? scrollNodes.get(0).getAccessibilityNodeInfo() : thisSnode.getAccessibilityNodeInfo();
            } else {
                // default set first
                thisScrollNode = scrollNodes.get(0).getAccessibilityNodeInfo();
            }
        } else {
            // default set first
            thisScrollNode = scrollNodes.get(0).getAccessibilityNodeInfo();
        }
        wrapNode = thisScrollNode;
        return mainNode != null;
    }

    public final List<AccessibilityNodeInfo> collectClickableNodes() {
        AccessibilityNodeInfo rootNode = AccessibilityNodeInfo.obtain(getEnvironment().getRootNode());
        if (rootNode == null) {
            return new ArrayList<>();
        }
        List<AccessibilityNodeInfo> nodeInfos = new ArrayList<>();
        List<ElementInfo> list = collectScrollableNodes(new ElementInfo(rootNode, true, true, 0));
        for (ElementInfo info : list) {
            if (TextUtils.isEmpty(info.className) || info.className.equals("androidx.viewpager.widget.ViewPager")) {
                continue;
            }
            nodeInfos.add(info.getAccessibilityNodeInfo());
        }
        return nodeInfos;
    }

    /**
     * Returns the smallest node by area whose bounds contain the point, so an inner list wins over
     * the list that holds it; returns null for an empty list or no hit.
     */
    public final ElementInfo findNodeAtPoint(List<ElementInfo> scrollNodes, float mAvgX, float mAvgY) {
        if (scrollNodes == null || scrollNodes.size() == 0) {
            return null;
        }
        ElementInfo elementInfo = null;
        List<ElementInfo> collect = scrollNodes.stream().sorted(new Comparator<ElementInfo>() {
            @Override
            public int compare(ElementInfo s1, ElementInfo s2) {
                return s1.bounds.calcSquare() - s2.bounds.calcSquare();
            }
        }).collect(Collectors.toList());
        for (ElementInfo node : collect) {
            if (new RectF(node.bounds.left, node.bounds.top, node.bounds.right, node.bounds.bottom).contains(mAvgX, mAvgY)) {
                elementInfo = node;
                break;
            }
        }
        return elementInfo;
    }

    /**
     * Selector chains take priority over the path-based search. Main and wrap chains are each
     * resolved against the on-screen tree, and the first match is used. Returns false when no main
     * node is found.
     */
    public final boolean resolveScrollNodes() {
        // main selector->mainNode; wrap selector->wrapNode
        // resolve mainNode & wrapNode
        // parse selector
        if (!getPageRecord().isChainConfLoaded()) {
            getPageRecord().loadSelectorConf();
        }
        // get selector
        SelectorChain mainChain = getPageRecord().getMainScrollChain();
        SelectorChain wrapChain = getPageRecord().getWrapScrollChain();
        // no select
        if (mainChain == null && wrapChain == null) {
            if (getPageRecord().needScroll()) {
                return locateScrollTargets();
            }
            return false;
        } else {
            // find
            ElementInfo mainNode = null;
            AccessibilityNodeInfo rootNode = AccessibilityNodeInfo.obtain(getEnvironment().getRootNode());
            if (rootNode == null) {
                return false;
            }
            ElementInfo root = new ElementInfo(rootNode, true, true, 0);
            // Nodes outside the current screen size are removed before matching, so a chain never
            // resolves to an off-screen node.
            root.filterOutScreen(getEnvironment().getScreenBounds().width(), getEnvironment().getScreenBounds().height());
            AccessibilityNodeInfo secondaryNode = null;
            if (mainChain != null) {
                List<ElementInfo> resNodes = mainChain.getNode(root, Collections.singletonList(root));
                if (resNodes.size() > 0) {
                    mainNode = resNodes.get(0);
                }
                if (wrapChain != null) {
                    resNodes = wrapChain.getNode(root, Collections.singletonList(root));
                    if (resNodes.size() > 0) {
                        secondaryNode = resNodes.get(0).getAccessibilityNodeInfo();
                    }
                }
            } else {
                // With only a wrap chain, its match is used as both the main node and the wrap
                // node.
                List<ElementInfo> resNodes = wrapChain.getNode(root, Collections.singletonList(root));
                if (resNodes.size() > 0) {
                    mainNode = resNodes.get(0);
                    secondaryNode = resNodes.get(0).getAccessibilityNodeInfo();
                }
            }
            // The wrap node falls back to the main node when no wrap chain exists or both chains
            // share an identifier; a different wrap chain with no match leaves it null.
            if (secondaryNode == null && mainNode != null && (wrapChain == null || (mainChain != null && wrapChain.identifier == mainChain.identifier))) {
                // secondaryNode same to mainNode
                secondaryNode = mainNode.getAccessibilityNodeInfo();
            }
            if (mainNode == null) {
                return false;
            }
            this.mainNode = mainNode.getAccessibilityNodeInfo();
            this.wrapNode = secondaryNode;
            return true;
        }
    }

    /**
     * collect all scrollable nodes in tree
     */
    public final List<ElementInfo> collectScrollableNodes(ElementInfo root) {
        List<ElementInfo> res = ListUtils.newArrayList();
        LinkedList<ElementInfo> queue = new LinkedList<>();
        queue.offer(root);
        ElementInfo curr;
        while (queue.size() > 0) {
            curr = queue.poll();
            if (curr == null) continue;
            if (curr.scrollable) {
                res.add(curr);
            }
            if (curr.children == null) continue;
            for (ElementInfo child : curr.children) {
                queue.offer(child);
            }
        }
        return res;
    }

    public final boolean hasScrollableNode(List<ElementInfo> path) {
        if (path != null && path.size() > 0) {
            for (ElementInfo n : path) {
                if (n.scrollable) return true;
            }
        }
        return false;
    }
}

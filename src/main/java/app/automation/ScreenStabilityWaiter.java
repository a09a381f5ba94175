/*
 * Polls the accessibility tree until the screen no longer looks like a single large leaf element
 * standing alone, or until a time limit passes. Each round builds a fresh ElementInfo tree from
 * the host's root node and tests it with isUniqueRegion, sleeping half a second between checks.
 */
package app.automation;

import com.velsatro.rpa.model.ElementInfo;

import app.accessibility2.AccessibilityHost;

import util.ListUtils;

import java.util.LinkedList;
import java.util.List;

public class ScreenStabilityWaiter {

    public AccessibilityHost screenService;

    public ScreenStabilityWaiter(AccessibilityHost screenService) {
        this.screenService = screenService;
    }

    public final ElementInfo createRootElement() {
        return new ElementInfo(this.screenService.getRootNode(), true, 0);
    }

    // True when leaves covering over 70% of the root area overlap no smaller leaf
    public final boolean isUniqueRegion(ElementInfo root) {
        // A descendant count above 50 rejects the tree before any traversal, so busy screens never
        // count as unique.
        if (root.descendantCount > 50) return false;
        ElementInfo.Rect rootBounds = root.bounds;
        List<ElementInfo> blocks = ListUtils.newArrayList();
        List<ElementInfo> leaves = ListUtils.newArrayList();
        LinkedList<ElementInfo> queue = ListUtils.newLinkedList();
        queue.offer(root);
        while (queue.size() > 0) {
            ElementInfo node = queue.poll();
            if (node.children != null && node.children.size() != 0) {
                queue.addAll(node.children);
                continue;
            }
            // Example: a 1000x750 leaf on a 1000x1000 root gives 0.75, above 0.7, so it becomes a
            // block.
            float areaRatio = node.bounds.calcSquare() / (float) rootBounds.calcSquare();
            if (areaRatio > 0.7f) {
                blocks.add(node);
            } else {
                leaves.add(node);
            }
        }
        // Without any large leaf the region is never unique, which lets the waiting loop end.
        if (blocks.size() == 0) return false;
        boolean regionValid = true;
        for (ElementInfo block : blocks) {
            for (ElementInfo leaf : leaves) {
                if (leaf.bounds.isIntersect(block.bounds)) {
                    regionValid = false;
                    break;
                }
            }
            if (!regionValid) break;
        }
        return regionValid;
    }

    public void waitForStableScreen(long maxWaitingTime) {
        try {
            long startTime = System.currentTimeMillis();
            boolean stable = false;
            while (!stable) {
               // The check runs before the timeout test, so at least one sample is taken even when
               // maxWaitingTime is zero or negative.
               stable = !isUniqueRegion(createRootElement());
               if (System.currentTimeMillis() - startTime > maxWaitingTime) return;
               try {
                   Thread.sleep(500);
               } catch (Exception e) {}
            }
        } catch (Exception e) {
        }
    }
}

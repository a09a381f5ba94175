/*
 * Wraps the platform accessibility node tree in a tree of AccessibilityNode objects that can be
 * walked, queried and serialized to JSON. buildTree makes a fake root with no node info and adds
 * one child per window root. Each addChild calls loadChildren, which adds that node's own children
 * through addChild in turn, so the whole subtree is read eagerly while the tree is built. Every
 * node gets a path-like id made from its parent's id, its index and its class name, plus a depth
 * one more than its parent's. Bounds are read once and cached, and the fake root's bounds are the
 * union of its window roots.
 */
package accessibility.tree;

import app.accessibility.LogUtils;
import app.accessibility.StringUtils;

import android.accessibilityservice.AccessibilityService;
import android.content.res.Resources;
import android.graphics.Rect;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.accessibility.AccessibilityNodeInfo;
import android.view.accessibility.AccessibilityWindowInfo;

import androidx.core.view.accessibility.AccessibilityNodeInfoCompat;
import androidx.core.view.accessibility.AccessibilityWindowInfoCompat;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Deque;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Objects;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class AccessibilityNode {

    public AccessibilityNodeInfoCompat nodeInfo = null;

    // child and parent
    public List<AccessibilityNode> children = null;

    public String nodeId;

    public AccessibilityNode parent = null;


    public Rect bounds = null;

    public AccessibilityNode prevSibling = null;

    public AccessibilityNode nextSibling = null;

    public int depth = -1;

    public ExecutorService executor = Executors.newFixedThreadPool(15);

    /**
     * Created on the first build and emptied at the start of every build attempt, including each
     * retry.
     */
    public static ConcurrentHashMap<Rect, AccessibilityNode> nodeCache;


    //   -------------- static function for tree building --------------------
    public static AccessibilityNode buildTreeAtDepth(AccessibilityService service, int depth, boolean inApplication) {
        LogUtils.logDebugLong("AccessibilityNodeInfoWrapper", "buildtree start, depth " + depth);

        // depth counts retries, not tree depth: attempts run at 0, 1 and 2, and the third empty
        // result makes the call return null.
        if (depth >= 3) {
            return null;
        }

        if (nodeCache == null) {
            nodeCache = new ConcurrentHashMap<>();
        } else {
            nodeCache.clear();
        }

        if (service == null) {
            return null;
        }

        List<AccessibilityWindowInfo> androidXWindows = service.getWindows();

        int winCnt = 0;
        AccessibilityNode rootNode = new AccessibilityNode(null, null, 0);
        Set<AccessibilityNodeInfo> rootNodes = new HashSet<>();
        for (AccessibilityWindowInfo win: androidXWindows) {
            if (win != null) {
                if (inApplication) {
                    // With inApplication set, only application windows are taken from the window
                    // list; skipped windows do not advance winCnt.
                    if (win.getType() != AccessibilityWindowInfo.TYPE_APPLICATION) {
                        continue;
                    }
                }

                AccessibilityNodeInfo rootNodex = win.getRoot();
                if (rootNodex != null) {
                    // Remembered so the active window's root, which may also appear in the window
                    // list, is not added a second time; the check uses AccessibilityNodeInfo
                    // equality.
                    rootNodes.add(rootNodex);
                    // winCnt is bumped before use, so window indices in node ids start at 1,
                    // unlike child indices, which start at 0.
                    winCnt++;
                    AccessibilityNodeInfoCompat compatRoot = NodeUtils.toCompat(rootNodex);
                    rootNode.addChild(new AccessibilityNode(compatRoot, rootNode, winCnt));
                }
            }
        }

        AccessibilityNodeInfo activeWindow = service.getRootInActiveWindow();
        // The active window root is added whenever it was not already collected, without the
        // inApplication filter.
        if (activeWindow != null && !rootNodes.contains(activeWindow)) {
            winCnt++;
            AccessibilityNodeInfoCompat compatNode = NodeUtils.toCompat(activeWindow);
            rootNode.addChild(new AccessibilityNode(compatNode, rootNode, winCnt));
        }

        // The fake root stays a leaf when no window root was collected, and then the whole build
        // is tried again one level deeper.
        if (winCnt == 0 || rootNode.isLeaf()) {
            LogUtils.logWarnLong("AccessibilityNodeInfoWrapper", "int buildtree, get empty tree in depth:" + depth);
            return buildTreeAtDepth(service, depth + 1, inApplication);
        }

        return rootNode;
    }


    public static AccessibilityNode buildTree(AccessibilityService service, boolean inApplication) {
        LogUtils.logDebugLong("AccessibilityNodeInfoWrapper", "build tree start");
        AccessibilityNode node = buildTreeAtDepth(service, 0, inApplication);
        LogUtils.logDebugLong("AccessibilityNodeInfoWrapper", "build tree end");
        return node;
    }


    public static String windowTypeName(int typeCode) {
        switch (typeCode) {
            case AccessibilityWindowInfo.TYPE_APPLICATION:
                return "TYPE_APPLICATION";
            case AccessibilityWindowInfo.TYPE_INPUT_METHOD:
                return "TYPE_INPUT_METHOD";
            case AccessibilityWindowInfo.TYPE_SYSTEM:
                return "TYPE_SYSTEM";
            case AccessibilityWindowInfo.TYPE_ACCESSIBILITY_OVERLAY:
                return "TYPE_ACCESSIBILITY_OVERLAY";
            case AccessibilityWindowInfo.TYPE_SPLIT_SCREEN_DIVIDER:
                return "TYPE_SPLIT_SCREEN_DIVIDER";
            // 0 is what getWindowType returns when a node has no node info or no window, as the
            // fake root does.
            case 0:
                return "TYPE_FAKE_ROOT";
            default:
                return "UNKNOWN_TYPE:" + typeCode;

        }
    }

    public int getWidth() {
        if (this.getBounds() == null) {
            return -1;
        }
        return this.getBounds().width();
    }

    public int getWindowType() {
        if (this.nodeInfo == null) {
            return 0;
        }
        AccessibilityWindowInfoCompat win = this.nodeInfo.getWindow();
        if (win == null) {
            return 0;
        }

        return win.getType();
    }

    public String getWindowTypeName() {
        return windowTypeName(getWindowType());
    }


    public boolean hasText() {
        if (this.nodeInfo == null) {
            return false;
        }

        // True when either the text or the content description is non-empty.
        return !(TextUtils.isEmpty(getText()) && TextUtils.isEmpty(getContentDescription()));
    }


    public boolean isAccessibilityFocusable() {
        if (this.nodeInfo == null) {
            return false;
        }

        return NodeUtils.isAccessibilityFocusable(this.nodeInfo);
    }

    public boolean isAccessibilityFocused() {
        if (this.nodeInfo == null) {
            return false;
        }

        return NodeUtils.isAccessibilityFocused(this.nodeInfo);
    }

    public boolean isCheckable() {
        if (this.nodeInfo == null) {
            return false;
        }

        return NodeUtils.isCheckable(this.nodeInfo);
    }

    public boolean isChecked() {
        if (this.nodeInfo == null) {
            return false;
        }

        return NodeUtils.isChecked(this.nodeInfo);
    }

    public boolean isClickable() {
        if (this.nodeInfo == null) {
            return false;
        }

        return NodeUtils.isClickable(this.nodeInfo);
    }

    public boolean isEditable() {
        if (this.nodeInfo == null) {
            return false;
        }

        return NodeUtils.isEditable(this.nodeInfo);
    }

    public boolean isLeaf() {
        return this.getChildCount() == 0;
    }

    public boolean isEnabled() {
        if (this.nodeInfo == null) {
            return false;
        }

        return this.nodeInfo.isEnabled();
    }

    public boolean isFakeRoot() {
        return this.nodeId.equals("fake.root");
    }

    public boolean isFocusable() {
        if (this.nodeInfo == null) {
            return false;
        }

        return NodeUtils.isFocusable(this.nodeInfo);
    }

    public boolean isFocused() {
        if (this.nodeInfo == null) {
            return false;
        }

        return NodeUtils.isFocused(this.nodeInfo);
    }

    public boolean isImportantForAccessibility() {
        if (this.nodeInfo == null) {
            return false;
        }

        return this.nodeInfo.isImportantForAccessibility();
    }

    public boolean isList() {
        if (this.nodeInfo == null) {
            return false;
        }

        return NodeUtils.isList(this.nodeInfo);
    }

    public boolean isListItem() {
        AccessibilityNode parent = this.getParent();
        if (parent == null) {
            return false;
        }

        // Only the parent's list-ness counts, so the fake root and each window root never count as
        // list items, because the fake root has no node info.
        return parent.isList();
    }

    public boolean isHeading() {
        if (this.nodeInfo == null) {
            return false;
        }

        return NodeUtils.isHeading(this.nodeInfo);
    }

    public boolean isScrollable() {
        if (this.nodeInfo == null) {
            return false;
        }

        return NodeUtils.isScrollable(this.nodeInfo);
    }

    public boolean isSelected() {
        if (this.nodeInfo == null) {
            return false;
        }

        return this.nodeInfo.isSelected();
    }


    public boolean isVisibleOnScreen() {
        if (this.nodeInfo == null) {
            return false;
        }

        Rect bounds = this.getBounds();
        // Uses the cached bounds from build time; for example a rectangle 0 pixels wide and 50
        // high gives false.
        return bounds.height() > 0 && bounds.width() > 0;
    }

    public boolean isVisibleToUser() {
        if (this.nodeInfo == null) {
            return false;
        }

        return this.nodeInfo.isVisibleToUser();
    }


    //  ------------ iterator related functions -----------------
    public Iterator<AccessibilityNode> iterator() {
        return iteratorByOrder(0);
    }


    // order 0: breadth first, 1: depth first
    public Iterator<AccessibilityNode> iteratorByOrder(int order) {
        // Any order other than 0 or 1 falls back to breadth first.
        if (order == 0) {
            return new BreadthFirstIterator(this);
        } else if (order == 1) {
            return new DepthFirstIterator(this);
        }

        return new BreadthFirstIterator(this);
    }

    /**
     * Walks level by level: each node's children are queued only when next() returns that node.
     * For root A with children B and C, where B has child D, the order is A, B, C, D.
     */
    public class BreadthFirstIterator implements Iterator<AccessibilityNode> {
        public Queue<AccessibilityNode> queue = null;
        public BreadthFirstIterator(AccessibilityNode rootNode) {
            queue = new LinkedList<>();
            queue.offer(rootNode);
        }

        public AccessibilityNode next() {
            AccessibilityNode node = queue.poll();
            for (int i = 0; i < node.getChildCount(); i++) {
                queue.offer(node.getChild(i));
            }

            return node;
        }

        @Override
        public boolean hasNext() {
            return !queue.isEmpty();
        }
    }


    /**
     * Children are pushed in reverse so child 0 is popped first, giving pre-order: for the same
     * tree A(B(D), C) the order is A, B, D, C.
     */
    public class DepthFirstIterator implements Iterator<AccessibilityNode> {
        public Deque<AccessibilityNode> stack = null;

        public DepthFirstIterator(AccessibilityNode rootNode) {
            stack = new LinkedList<>();
            stack.offerFirst(rootNode);
        }

        @Override
        public AccessibilityNode next() {
            AccessibilityNode node = stack.pollFirst();
            for (int i = node.getChildCount() - 1; i >= 0; i--) {
                stack.offerFirst(node.getChild(i));
            }

            return node;
        }

        @Override
        public boolean hasNext() {
            return !stack.isEmpty();
        }
    }


    //  -------------- end of iterator related functions -------------------


   // ---------------- constructor related ------------------------
    public AccessibilityNode() {

    }

    public AccessibilityNode(AccessibilityNodeInfoCompat node, AccessibilityNode parent, int index) {
        this.parent = parent;
        // A null node makes a fake root with id "fake.root" and depth 0; a non-null node needs a
        // non-null parent, whose id and depth are read.
        if (node == null) {
            this.nodeId = "fake.root";
            this.depth = 0;
        } else {
            // nodeInfo has to be set before getClassName is called on the next line, or the class
            // name would come out as "fake.root".
            this.nodeInfo = node;
            // For example the first window's root under the fake root gets
            // "fake.root|1;android.widget.FrameLayout", and its first child appends "|0;" plus its
            // own class name.
            this.nodeId = parent.getNodeId() + "|" + index + ";" + this.getClassName();
            this.depth = parent.getDepth() + 1;
        }
    }


    public final AccessibilityNode loadChildren() {
        // Returning null here is how addChild drops nodes without node info, including a platform
        // child that came back null.
        if (this.nodeInfo == null) {
            return null;
        }

        // Each child's constructor is passed to addChild, which loads that child's children, so
        // this recursion reads the entire subtree.
        int cnt = this.nodeInfo.getChildCount();
        if (cnt > 0) {
            for (int i = 0; i < cnt; i++) {
                System.currentTimeMillis();
                this.addChild(new AccessibilityNode(this.nodeInfo.getChild(i), this, i));
                System.currentTimeMillis();
            }
        }
        return this;
    }

    public final void addChild(AccessibilityNode child) {
        if (this.children == null) {
            // The list is made even if the child is then dropped, so a node can hold an empty
            // list; getChildCount treats both cases as 0.
            this.children = new ArrayList<>();
        }

        AccessibilityNode childNode = child.loadChildren();
        if (childNode != null) {
            this.children.add(childNode);
            if (this.isFakeRoot()) {
                // The fake root has no node info of its own, so its bounds come only from here and
                // getBounds never reads from it.
                Rect childBounds = childNode.getBounds();
                if (this.bounds == null) {
                    // The first rectangle is copied so that later unions do not change the child's
                    // cached bounds. For example (0,0,1080,2000) joined with (0,2000,1080,2200)
                    // gives (0,0,1080,2200).
                    this.bounds = new Rect(childBounds);
                } else {
                    this.bounds.union(childBounds);
                }
            }
        }
    }

    // --------------------- end of constructor related --------------------


    // -------------------------- operations for node action --------------------
    public boolean performAction(int actionId) {
        // Forwards the action id to the wrapped node and returns whether the platform reports the
        // action as performed.
        return this.nodeInfo.performAction(actionId);
    }


    //-------------------------- end of operations for node action --------------

    // -------------------------- to json --------------------
    public JsonObject toJson() {
        JsonObject obj = new JsonObject();
        // Found by indexOf in the parent's list, which uses equals; it is -1 for the fake root.
        obj.addProperty("@index", this.getIndexInParent());
        obj.addProperty("@text", StringUtils.nullToEmpty(this.getText()));
        obj.addProperty("@class", StringUtils.nullToEmpty(this.getClassName()));
        obj.addProperty("@content-desc", StringUtils.nullToEmpty(this.getContentDescription()));
        obj.addProperty("@checkable", this.isCheckable());
        obj.addProperty("@checked", this.isChecked());
        obj.addProperty("@clickable", this.isClickable());
        obj.addProperty("@visibleToUser", this.isVisibleToUser());
        obj.addProperty("@visibleOnScreen", this.isVisibleOnScreen());
        obj.addProperty("@packageName", StringUtils.nullToEmpty(this.getPackageName()));
        obj.addProperty("@focusable", this.isFocusable());
        obj.addProperty("@focused", this.isFocused());
        obj.addProperty("@accessibilityFocusable", this.isAccessibilityFocusable());
        obj.addProperty("@accessibilityFocused", this.isAccessibilityFocused());
        obj.addProperty("@scrollable", this.isScrollable());
        obj.addProperty("@enabled", this.isEnabled());
        obj.addProperty("@selected", this.isSelected());
        obj.addProperty("@editable", this.isEditable());
        obj.addProperty("@nodeid", this.getNodeId());
        obj.addProperty("@isList", this.isList());
        obj.addProperty("@isListItem", this.isListItem());
        obj.addProperty("@windowType", this.getWindowTypeName());
        // The hash comes from the wrapped node info, so it is the same for any two nodes wrapping
        // equal node info.
        obj.addProperty("@hashCode", Integer.toHexString(this.hashCode()));
        obj.addProperty("@resourceId", StringUtils.nullToEmpty(this.getResourceId()));
        obj.addProperty("@importantForAccessibility", this.isImportantForAccessibility());
        obj.addProperty("@bounds", this.getBounds().toShortString());
        obj.addProperty("@depth", this.getDepth());
        // Screen size comes from the system display metrics, so every node in one dump carries the
        // same value.
        DisplayMetrics dm = Resources.getSystem().getDisplayMetrics();
        obj.addProperty("@screenBounds", String.format("[%d,%d][%d,%d]", 0, 0, dm.widthPixels, dm.heightPixels));

        if (this.getChildCount() > 0) {
            JsonArray arr = new JsonArray();
            for (int i = 0; i < this.getChildCount(); i++) {
                JsonObject child = this.getChild(i).toJson();
                if (child != null) {
                    arr.add(child);
                }
            }
            // The "node" array is left out entirely when no child produced an object.
            if (arr.size() > 0) {
                obj.add("node", arr);
            }
        }

        return obj;
    }

    public String getAllText() {
        // Only leaf text is collected: an inner node's own text is ignored, and leaf texts are
        // joined in child order without separators. For example leaves "Hello", null and "World"
        // give "HelloWorld".
        if (this.getChildCount() == 0) {
            return StringUtils.nullToEmpty(this.getText());
        } else {
            String result = "";
            for (int i = 0; i < this.getChildCount(); i++) {
                result += this.getChild(i).getAllText();
            }

            return result;
        }
    }

    public int getBottom() {
        if (this.getBounds() == null) {
            return -1;
        }
        return this.getBounds().bottom;
    }

    public int getCenterX() {
        return this.getBounds().centerX();
    }

    public AccessibilityNode getChild(int index) {
        // An index at or past the child count, including any index on a node without children,
        // gives null instead of an exception.
        if (index >= this.getChildCount()) {
            return null;
        }
        return this.children.get(index);
    }

    public int getChildCount() {
        if (this.children == null) {
            return 0;
        }
        return this.children.size();
    }

    public List<AccessibilityNode> getChildren() {
        return this.children;
    }

    public CharSequence getClassName() {
        if (this.nodeInfo == null) {
            return "fake.root";
        }
        return NodeUtils.getClassName(this.nodeInfo);
    }

    public CharSequence getContentDescription() {
        return NodeUtils.getContentDescription(this.nodeInfo);
    }

    public String describe() {
        if (this.nodeInfo == null) {
            return "null nodeinfo";
        }
        // For example a clickable image at depth 3 that is important for accessibility starts with
        // "depth(3?true-role:7)", where the role is the number from NodeTypes, followed by the
        // node summary.
        String subtext = "depth(" + this.getDepth() + "?" + this.isImportantForAccessibility() + "-role:" + NodeTypes.getNodeType(this.nodeInfo) + ")" + NodeUtils.getNodeSummary(this.nodeInfo);
        return  StringUtils.nullToEmpty(subtext);
    }

    public int getDepth() {
        return this.depth;
    }

    public CharSequence getSelectedText() {
        AccessibilityNodeInfoCompat nodeInfo = this.getNodeInfo();
        if (nodeInfo == null) {
            return "";
        }

        // Whenever a selection start is present (above -1), the whole text of the node is
        // returned, not just the selected part.
        if (nodeInfo.getTextSelectionStart() > -1 && nodeInfo.getText() != null) {
            return nodeInfo.getText().toString();
        }
        return "";
    }

    public int getIndexInParent() {
        if (this.getParent() == null) {
            return -1;
        }
        if (this.getParent().children == null) {
            return -1;
        }

        // Uses equals, which compares node info and node id, and scans the parent's list in linear
        // time.
        return this.getParent().children.indexOf(this);
    }

    public int getLeft() {
        if (this.getBounds() == null) {
            return -1;
        }
        return this.getBounds().left;
    }

    public String getNodeId() {
        return this.nodeId;
    }

    public AccessibilityNodeInfoCompat getNodeInfo() {
        return this.nodeInfo;
    }

    public CharSequence getPackageName() {
        if (this.nodeInfo == null) {
            return "";
        }
        return this.nodeInfo.getPackageName();
    }

    public String toString() {
        return this.getNodeId();
    }


    public AccessibilityNode getParent() {
        // The fake root reports no parent even if a parent was set on it.
        if (this.isFakeRoot()) {
            return null;
        }

        if (this.parent == null) {
            return null;
        }

        return this.parent;
    }


    public int compareDepth(AccessibilityNode node) {
        if (node == null) {
            return -1;
        } else {
            // Negative when this node is shallower: depth 2 against depth 5 gives -3. A null
            // argument gives -1.
            return this.getDepth() - node.getDepth();
        }
    }

    public CharSequence getResourceId() {
        return NodeUtils.getResourceId(this.nodeInfo);
    }

    public int getRight() {
        if (this.getBounds() == null) {
            return -1;
        }
        return this.getBounds().right;
    }

    public CharSequence getText() {
        return NodeUtils.getText(this.nodeInfo);
    }

    public int getTop() {
        if (this.getBounds() == null) {
            return -1;
        }

        return this.getBounds().top;
    }

    public Rect getBounds() {
        if (this.bounds == null) {
            // Read from the node once and then cached, so later movement on screen is not
            // reflected; the fake root's bounds were already set by addChild.
            this.bounds = new Rect();
            this.nodeInfo.getBoundsInScreen(this.bounds);
        }
        return this.bounds;
    }




    @Override
    public int hashCode() {
        // Only the node info feeds the hash, which keeps it consistent with equals, since equal
        // nodes have equal node info; any node without node info hashes to 0.
        return Objects.hashCode(this.nodeInfo);
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null || getClass() != obj.getClass()) {
            return false;
        }
        AccessibilityNode ainfo = (AccessibilityNode) obj;
        return Objects.equals(this.nodeInfo, ainfo.getNodeInfo()) && this.nodeId.equals(ainfo.nodeId);
    }
}

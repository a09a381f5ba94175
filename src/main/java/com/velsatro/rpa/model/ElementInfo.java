/*
 * Captures an Android accessibility node tree as a tree of ElementInfo snapshots, and later
 * matches recorded snapshots against live AccessibilityNodeInfo nodes. The constructor copies each
 * node's attributes and recursively wraps its children, linking each child to its parent and
 * summing descendant counts. It can optionally keep the live nodes, which recycle() must later
 * release. Snapshots travel as JSON: toString writes only @Expose fields and parseElement reads
 * them back, after which refreshParentAndLevel can rebuild the parent links that JSON does not
 * carry. Matching runs canMatch on one node and canParentMatch up its ancestors, while the text
 * helpers pick a representative label from a subtree by breadth-first search.
 */
package com.velsatro.rpa.model;

import android.text.TextUtils;
import android.view.accessibility.AccessibilityNodeInfo;

import androidx.annotation.NonNull;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.annotations.Expose;

import util.ListUtils;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

public class ElementInfo {
    static final String TAG = "ElementInfo";

    /**
     * Wraps a root and caches its breadth-first node list, computed once in the constructor; later
     * changes to the tree are not reflected in the cached list.
     */
    public static class ElementTree{
        private List<ElementInfo> mBFSTraversalResult;
        private ElementInfo mRoot;
        /**
         * Level-order walk with a FIFO queue: the root first, then each level left to right. Null
         * entries, including null children, are skipped, and a null callback just walks the tree.
         */
        public static void doTraversal(ElementInfo info, TraversalCallback callback) {
            LinkedList<ElementInfo> queue = new LinkedList<>();
            // 采取层序遍历的循环方式
            queue.offer(info);
            while (queue.size() > 0) {
                info = queue.poll();
                if(info == null){
                    continue;
                }
                if (callback != null) {
                    callback.callback(info);
                }
                if(info.children == null) {
                    continue;
                }
                for (ElementInfo child : info.children) {
                    queue.offer(child);
                }
            }
        }
        /**
         * Recursive walk that visits all children left to right before the node itself, so a
         * callback sees leaves first; for root R with leaf children A and B the order is A, B, R.
         */
        public static void doPostOrderTraversal(ElementInfo info, TraversalCallback callback){
            // 后序遍历
            if(info == null){
                return;
            }
            if(info.children != null && info.children.size()>0){
                for (ElementInfo child: info.children) {
                    doPostOrderTraversal(child, callback);
                }
            }
            if (callback != null) {
                callback.callback(info);
            }
        }

        /**
         * Collects the level-order walk into a list by passing the list's add as the callback.
         */
        private List<ElementInfo> getBFSTraversalResult(ElementInfo mRoot) {
            List<ElementInfo> result = new LinkedList<ElementInfo>();
            doTraversal(mRoot, result::add);
            return result;
        }

        /**
         * The constructor already fills the cache, so the null check recomputes only if it is
         * absent.
         */
        public List<ElementInfo> getBFSTraversalResult() {
            if(mBFSTraversalResult == null){
                mBFSTraversalResult = getBFSTraversalResult(mRoot);
            }
            return mBFSTraversalResult;
        }

        public ElementInfo getRoot() {
            return mRoot;
        }
        /**
         * Computes the level-order list eagerly, so building a tree walks every node once.
         */
        public ElementTree(ElementInfo info) {
            this.mRoot = info;
            mBFSTraversalResult = getBFSTraversalResult(mRoot);
        }
    }
    /**
     * Receives each visited node; used with method references such as a list's add.
     */
    public interface TraversalCallback {
        void callback(ElementInfo child);
    }

    /**
     * A plain int copy of android.graphics.Rect whose four fields are serialized.
     */
    public static class Rect {
        @Expose
        public int left, top, right, bottom;

        public Rect()
        {}
        public Rect(android.graphics.Rect r)
        {
            left = r.left;
            top = r.top;
            right = r.right;
            bottom = r.bottom;
        }

        public int calcHeight() {
            return bottom - top;
        }

        /**
         * Area in square pixels; zero or negative when the rectangle is empty or inverted, e.g.
         * left 0, right 10, top 0, bottom 5 gives 50.
         */
        public int calcSquare() {
            return (bottom - top) * (right - left);
        }

        public int calcWidth() {
            return right - left;
        }

        /**
         * Edges are inclusive, so rectangles that only touch count as intersecting: [0,0,10,10]
         * and [10,0,20,10] give true because none of the strict comparisons holds.
         */
        public boolean isIntersect(Rect rect1)
        {
            return !(left > rect1.right || right < rect1.left || top > rect1.bottom || bottom < rect1.top);
        }

        public android.graphics.Rect toGraphicsRect() {
            return new android.graphics.Rect(left, top, right, bottom);
        }

        public String toString(){
           return "left:"+left+", top:"+top+", right:"+right+", bottom:"+bottom;
        }
    }

    /**
     * Plain copy of the node's collection item info; null on a snapshot whose node has none.
     */
    public static class CollectionItemElementInfo {
        @Expose
        public int columnIndex;
        @Expose
        public int columnSpan;
        @Expose
        public boolean heading;
        @Expose
        public int rowIndex;
        @Expose
        public int rowSpan;
    }

    /**
     * Plain copy of the node's collection info; null on a snapshot whose node has none.
     */
    public static class CollectionElementInfo {
        @Expose
        public int columnCount;
        @Expose
        public boolean hierarchical;
        @Expose
        public int rowCount;
        @Expose
        public int selectionMode;
    }

    @Expose
    public CollectionItemElementInfo collectionItemInfo;

    @Expose
    public CollectionElementInfo collectionInfo;

    /**
     * Starts as a default Rect, so a snapshot built from a null node still has non-null bounds.
     */
    @Expose
    public Rect bounds = new Rect();

    @Expose
    public String className;

    /**
     * Number of captured nodes below this one, summed in the constructor; zero for leaves and for
     * nodes at the depth cap, and after parsing it is whatever the JSON held.
     */
    @Expose
    public int descendantCount;

    @Expose
    public String text;

    @Expose
    public String resourceId;

    @Expose
    public String packageName;

    @Expose
    public String contentDescription;

    @Expose
    public boolean checkable;

    @Expose
    public boolean checked;

    @Expose
    public boolean clickable;

    @Expose
    public boolean enabled;

    @Expose
    public boolean focusable;

    @Expose
    public boolean focused;

    @Expose
    public boolean scrollable;

    @Expose
    public boolean longClickable;

    @Expose
    public boolean password;

    @Expose
    public boolean selected;

    @Expose
    public boolean editable;

    @Expose
    public boolean accessibilityFocused;

    @Expose
    public boolean dismissable;

    /**
     * Stored inverted from isVisibleToUser, so the default false of a parsed snapshot reads as
     * visible.
     */
    @Expose
    public boolean invisibleToUser;

    /**
     * Null rather than empty when the node has no children or children were not captured; readers
     * check for null.
     */
    @Expose
    public List<ElementInfo> children;

    // 层级
    @Expose
    public int level;

    private List<ElementInfo> usefulTextList;
    private List<ElementInfo> usefulDescriptionList;

    private ElementInfo parent;

    /**
     * Held only when keepNodeInfo was true; recycle() releases it.
     */
    private AccessibilityNodeInfo accessibilityNodeInfo;

    /**
     * Built on the first parseElement call with the Rect deserializer registered.
     */
    private static Gson sGson;

    public ElementInfo getParent() {
        return parent;
    }
    /**
     * Captures without keeping live nodes and with WebView subtrees included.
     */
    public ElementInfo(AccessibilityNodeInfo info, boolean childrenFlag, int level) {
        this(info, childrenFlag, false, level);
    }
    /**
     * Default flattening truncates after the last clickable node.
     */
    public static List<ElementInfo> flattenElementInfo(ElementInfo root) {
        return flattenElementInfo(root, true);
    }
    /**
     * No stop node, so the whole recorded parent chain must match.
     */
    public boolean canParentMatch(AccessibilityNodeInfo node){
        return canParentMatch(node, null);
    }
    /**
     * Uses the recorded parent, which is null on a root or on a parsed tree not yet refreshed,
     * giving null.
     */
    public String getSiblingText(){
        return getSiblingText(parent);
    }
    public ElementInfo(AccessibilityNodeInfo info, boolean childrenFlag, boolean keepNodeInfo, int level) {
        this(info, childrenFlag, keepNodeInfo, level, false);
    }
    /**
     * Despite the queue, only the first child of each node is enqueued, so the result is the
     * single chain root, first child, its first child, and so on. With simplify the list is cut
     * after the deepest clickable node on that chain: for the chain A (clickable), B, C
     * (clickable), D the result is A, B, C. With no clickable node the whole chain is returned; a
     * null root gives null.
     */
    public static List<ElementInfo> flattenElementInfo(ElementInfo root, boolean simplify) {
        if (root == null) {
            return null;
        }
        final List<ElementInfo> res = new ArrayList<>();
        ElementInfo elementInfo;
        LinkedList<ElementInfo> queue = new LinkedList<>();
        queue.offer(root);
        ElementInfo lastClickable = null;
        while (queue.size() > 0) {
            elementInfo = queue.poll();
            if(elementInfo.clickable){
                lastClickable = elementInfo;
            }
            res.add(elementInfo);
            if (elementInfo.children == null || elementInfo.children.size() == 0) {
                continue;
            }
            // 只沿第一个子节点向下
            queue.offer(elementInfo.children.get(0));
        }
        if(lastClickable != null && simplify){
            // subList returns a view backed by res, not a separate list.
            return res.subList(0, res.indexOf(lastClickable)+1);
        }
        return res;
    }
    /**
     * Walks the recorded parent chain and the live parent chain in lockstep, requiring canMatch at
     * each level. Returns true when the recorded chain ends, or as soon as the live parent equals
     * rootNode, which is itself never compared. Returns false if the live chain ends first. With
     * no recorded parent the loop never runs, so any non-null node passes.
     */
    public boolean canParentMatch(AccessibilityNodeInfo node, AccessibilityNodeInfo rootNode) {
        if (node == null) {
            return false;
        }
        ElementInfo parentConfig = this.parent;
        AccessibilityNodeInfo parentNode = node.getParent();
        // 只遍到配置树结束
        while (parentConfig != null) {
            // 树个数不匹配，直接退出
            if (parentNode == null) {
                return false;
            }
            // Checked before canMatch, so a scoped search stops at its root without requiring the
            // root to match.
            if (parentNode.equals(rootNode)) {
                // 以rootNode为结束
                break;
            }
            if (!parentConfig.canMatch(parentNode)) {
                return false;
            }
            parentConfig = parentConfig.parent;
            parentNode = parentNode.getParent();
        }
        return true;
    }
    /**
     * Scans all of parentConfig's children in order, this node included, and returns the first
     * main text that is not only digits; children with texts '3' and 'Inbox' give 'Inbox'. Returns
     * null when none qualify or parentConfig has no children.
     */
    public String getSiblingText(ElementInfo parentConfig){
        if(parentConfig != null && parentConfig.children != null) {
            for (int i = 0; i < parentConfig.children.size(); i++) {
                // 寻找兄弟节点中非纯数字的主文本
                String siblingText = parentConfig.children.get(i).getMainText();
                if(!TextUtils.isEmpty(siblingText)) {
                    if(!siblingText.matches("\\d+")) {
                        return siblingText;
                    }
                }
            }
        }
        return null;
    }
    /**
     * Copies the node's attributes, then, when childrenFlag is set and level is under 30, recurses
     * into each child with level + 1. Each child is obtained as a copy. When nodes are not kept,
     * that copy is recycled right after its subtree is captured; otherwise it stays referenced by
     * the child snapshot. A null info yields an empty snapshot with only the level set, which
     * copyWithoutChildren relies on.
     */
    public ElementInfo(AccessibilityNodeInfo info, boolean childrenFlag, boolean keepNodeInfo, int level, boolean disableWebView) {
        this.level = level;

        if (info == null) {
            return;
        }
        text = parseToString(info.getText());
        resourceId = info.getViewIdResourceName();
        className = parseToString(info.getClassName());
        packageName = parseToString(info.getPackageName());
        contentDescription = parseToString(info.getContentDescription());
        checkable = info.isCheckable();
        checked = info.isChecked();
        clickable = info.isClickable();
        enabled = info.isEnabled();
        focusable = info.isFocusable();
        focused = info.isFocused();
        scrollable = info.isScrollable();
        longClickable = info.isLongClickable();
        password = info.isPassword();
        selected = info.isSelected();
        editable = info.isEditable();
        accessibilityFocused = info.isAccessibilityFocused();
        dismissable = info.isDismissable();
        invisibleToUser = !info.isVisibleToUser();
        collectionItemInfo = parseCollectionItemElementInfo(info.getCollectionItemInfo());
        collectionInfo = parseCollectionElementInfo(info.getCollectionInfo());


        // getBoundsInScreen fills a caller-supplied rect, so a temporary android Rect is filled
        // and then copied into the serializable Rect.
        android.graphics.Rect r = new android.graphics.Rect();
        info.getBoundsInScreen(r);
        bounds = new Rect(r);


        // Kept handles must later be released through recycle().
        if(keepNodeInfo) {
            this.accessibilityNodeInfo = info;
        }

        // The WebView node itself is recorded, but its subtree is not, because the return comes
        // before the child loop; the test is case-insensitive and catches any class name
        // containing webview.
        if(disableWebView) {
            if(this.className.toLowerCase().contains("webview")) {
                return;
            }
        }

        // The depth cap of 30 bounds the recursion; a node at level 30 keeps children null and
        // descendantCount zero.
        if (childrenFlag && level < 30) {
            AccessibilityNodeInfo node = null;
            ElementInfo obj = null;

            int childCount = info.getChildCount();
            if (childCount > 0) {
                this.children = new ArrayList<>();

                for (int i = 0; i < childCount; i++) {
                    // Null children are skipped, so indices in children can differ from the live
                    // node's child indices.
                    if (info.getChild(i) != null) {
                        node = AccessibilityNodeInfo.obtain(info.getChild(i));

                        if (node != null) {
                            obj = new ElementInfo(node, true, keepNodeInfo, level + 1, disableWebView);
                            if(!keepNodeInfo) {
                                node.recycle();
                            }
                            obj.parent = this;
                            this.children.add(obj);
                            // Adds the child's own subtree plus the child itself; a node with two
                            // leaf children gets 2, and its parent with only that child gets 3.
                            this.descendantCount += obj.descendantCount + 1;
                        }
                    }
                }
            }
        }
    }

    /**
     * Groups every node by its stored level field in breadth-first order, so each list holds that
     * level's nodes left to right. Levels are read as stored, not recomputed, so after reparenting
     * call setLevel or refreshParentAndLevel first.
     */
    public static Map<Integer, List<ElementInfo>> getLevelMap(ElementInfo root) {
        Map<Integer, List<ElementInfo>> map = new HashMap<>();

        LinkedList<ElementInfo> stack = new LinkedList<>();
        stack.offer(root);

        while (stack.size() > 0) {
            ElementInfo node = stack.poll();
            if (!map.containsKey(node.level)) {
                map.put(node.level, new ArrayList<ElementInfo>());
            }
            map.get(node.level).add(node);

            if (node.children != null) {
                node.children.forEach(stack::offer);
            }
        }

        return map;
    }

    /**
     * Keeps every live node in the subtree, so the caller holds them and should call recycle()
     * when done.
     */
    public static ElementInfo getWrapTree(AccessibilityNodeInfo node, int level) {
        return new ElementInfo(node, true, true, level);
    }

    /**
     * Copies the framework CollectionInfo into the serializable form; null in gives null out.
     */
    public static CollectionElementInfo parseCollectionElementInfo(AccessibilityNodeInfo.CollectionInfo info){
        if(info==null) return null;
        CollectionElementInfo collectionInfo = new CollectionElementInfo();
        collectionInfo.columnCount = info.getColumnCount();
        collectionInfo.hierarchical = info.isHierarchical();
        collectionInfo.rowCount = info.getRowCount();
        collectionInfo.selectionMode = info.getSelectionMode();
        return collectionInfo;
    }


    /**
     * Copies the framework CollectionItemInfo into the serializable form; null in gives null out.
     */
    public static CollectionItemElementInfo parseCollectionItemElementInfo(AccessibilityNodeInfo.CollectionItemInfo info){
       if(info==null) return null;
       CollectionItemElementInfo collectionItemElementInfo = new CollectionItemElementInfo();
       collectionItemElementInfo.columnIndex = info.getColumnIndex();
       collectionItemElementInfo.columnSpan = info.getColumnSpan();
       collectionItemElementInfo.heading = info.isHeading();
       collectionItemElementInfo.rowIndex = info.getRowIndex();
       collectionItemElementInfo.rowSpan = info.getRowSpan();
       return collectionItemElementInfo;
    }

    /**
     * Reads bounds written as a string such as '[10,20][30,40]'. Removing '[' and turning ']' into
     * ',' gives '10,20,30,40,', and split drops the trailing empty piece, leaving left 10, top 20,
     * right 30, bottom 40. A string with no comma gives a default Rect. Fewer than four numbers or
     * a non-number throws, which parseElement turns into null.
     */
    public static class RectDeserializer implements JsonDeserializer<Rect> {
        @Override
        public Rect deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
            String str = json.getAsString();
            Rect rect = new Rect();
            if (str != null && str.contains(",")) {
                str = str.replaceAll("\\[", "").replaceAll("]", ",");
                String[] ints = str.split(",");
                rect.left = Integer.parseInt(ints[0].trim());
                rect.top = Integer.parseInt(ints[1].trim());
                rect.right = Integer.parseInt(ints[2].trim());
                rect.bottom = Integer.parseInt(ints[3].trim());
            }
            return rect;
        }
    }

    /**
     * Any parse failure, including malformed JSON or bounds, returns null instead of throwing. The
     * parsed tree has null parent links and the levels stored in the JSON.
     */
    public static ElementInfo parseElement(String json) {
        if (sGson == null) {
            GsonBuilder gsonBuilder = new GsonBuilder();
            gsonBuilder.registerTypeAdapter(Rect.class, new RectDeserializer());
            sGson = gsonBuilder.create();
        }
        try {
            return sGson.fromJson(json, ElementInfo.class);
        } catch (Exception e) {
            return null;
        }
    }


    /**
     * Keeps null as null rather than turning it into the string 'null'.
     */
    private String parseToString(CharSequence text) {
        return text == null ? null : text.toString();
    }

    /**
     * All criteria must hold. An empty recorded resourceId matches any id, className must be
     * exactly equal, and the six interaction flags must agree. Text and description use a
     * leading-piece rule: the recorded value is trimmed and cut at its first run of digits, and
     * the live value must contain that piece; 'Inbox 12 new' needs the live text to contain
     * 'Inbox'. An empty recorded value requires the live value to be empty too. Checks never
     * return early; they only clear res.
     */
    public boolean canMatch(AccessibilityNodeInfo node) {
        if (node == null) {
            return false;
        }
        boolean res = true;
        res = res && (TextUtils.isEmpty(this.resourceId) || this.resourceId.equals(node.getViewIdResourceName()));
        if(!this.className.equals(node.getClassName().toString()))
            res = false;
        if(clickable ^ node.isClickable())// 异或为真表示双方的布尔值不相等
            res = false;
        if(scrollable ^ node.isScrollable())
            res = false;
        if(editable ^ node.isEditable())
            res =false;
        if(checkable ^ node.isCheckable())
            res = false;
        if(focusable ^ node.isFocusable())
            res = false;
        if(longClickable ^ node.isLongClickable())
            res = false;

        if (!TextUtils.isEmpty(this.text)) {
            // this.text 去除首尾空白之后按数字分割，取第一段做包含匹配
            String text = this.text.toString().replaceAll("^\\s+","").replaceAll("\\s+$","");
            if(node.getText() != null) {
                // A recorded text starting with digits, such as '5 items', yields an empty first
                // piece, and an all-digit text splits to an empty array and so an empty piece.
                // contains('') then always passes, so only non-null live text is required.
                String content = text.split("\\s*\\d+\\s*").length > 0 ? text.split("\\s*\\d+\\s*")[0] : "";
                if (!node.getText().toString().contains(content)) {
                    res = false;
                }
            }
            else{
                res = false;
            }
        }
        else {
            if (!TextUtils.isEmpty(node.getText())) {
                res = false;
            }
        }

        if (!TextUtils.isEmpty(this.contentDescription)) {


            String text = this.contentDescription.toString().replaceAll("^\\s+","").replaceAll("\\s+$","");
            if(node.getContentDescription() != null) {
                String[] split = text.split("\\s*\\d+\\s*");
                String description = split.length > 0 ? split[0] : "";


                // For this one resource id, only the part before the first comma of the leading
                // piece is compared.
                if ("com.tencent.mm:id/b4r".equals(resourceId)){
                    description = description.split(",")[0];
                }
                if (!node.getContentDescription().toString().contains(description)) {
                    res = false;
                }
            }
            else{
                res = false;
            }
        }
        else {
            if (!TextUtils.isEmpty(node.getContentDescription())) {
                res = false;
            }
        }
        return res;
    }

    /**
     * Builds an empty snapshot through the null-node constructor and copies the attribute fields.
     * Level is 0, descendantCount is 0, and parent, children and the live node stay null. bounds
     * and the collection objects are shared rather than copied, so changing them on one snapshot
     * changes the other.
     */
    public ElementInfo copyWithoutChildren() {
        ElementInfo info = new ElementInfo(null, false, 0);
        info.text = this.text;
        info.resourceId = this.resourceId;
        info.className = this.className;
        info.packageName = this.packageName;
        info.contentDescription = this.contentDescription;
        info.checkable = this.checkable;
        info.checked = this.checked;
        info.clickable = this.clickable;
        info.enabled = this.enabled;
        info.focusable = this.focusable;
        info.focused = this.focused;
        info.scrollable = this.scrollable;
        info.longClickable = this.longClickable;
        info.password = this.password;
        info.selected = this.selected;
        info.editable = this.editable;
        info.accessibilityFocused = this.accessibilityFocused;
        info.dismissable = this.dismissable;
        info.invisibleToUser = this.invisibleToUser;
        info.bounds = this.bounds;
        info.collectionInfo = this.collectionInfo;
        info.collectionItemInfo = this.collectionItemInfo;
        return info;
    }

    /**
     * Breadth-first pass that unlinks from its parent any node lying fully outside the
     * width-by-height screen, or having zero or negative width or height; with width 1080, a node
     * with left 1200 is removed. It needs parent links, so run refreshParentAndLevel on a parsed
     * tree first. The root has no parent, so its removal throws and the empty catch keeps it.
     * Children of a removed node are still visited, but removals there only change the detached
     * subtree.
     */
    public void filterOutScreen(int width, int height) {
        LinkedList<ElementInfo> stack = new LinkedList<>();
        stack.offer(this);
        while (stack.size() > 0) {
            ElementInfo node = stack.poll();
            try {
                if (node.bounds.right < 0
                        || node.bounds.left > width
                        || node.bounds.top > height
                        || node.bounds.bottom < 0) {
                    node.parent.children.remove(node);
                }
                else {
                    if(node.bounds.bottom <= node.bounds.top || node.bounds.right <= node.bounds.left)
                    {
                        node.parent.children.remove(node);
                    }
                }
            }
            catch (Exception e) {
            }
            if (node.children != null) {
                node.children.forEach(stack::offer);
            }
        }
    }
    public AccessibilityNodeInfo getAccessibilityNodeInfo() {
        return accessibilityNodeInfo;
    }

    /**
     * Texts of the nodes from getAllTextNodes, in the same order.
     */
    public List<String> getAllText() {
        return getAllTextNodes().stream().map(info -> info.text).collect(Collectors.toList());
    }

    /**
     * Breadth-first search that collects any node with non-empty text and does not descend below
     * it, so text nested under a text node is not returned; nodes without text are expanded.
     */
    public List<ElementInfo> getAllTextNodes() {
        LinkedList<ElementInfo> stack = new LinkedList<>();
        stack.offer(this);
        List<ElementInfo> nodes = new ArrayList<>();
        ElementInfo node;
        while (stack.size() > 0) {
            node = stack.poll();
            if (node == null) {
                continue;
            }
            if (!TextUtils.isEmpty(node.text)) {
                nodes.add(node);
            } else if (node.children!=null && node.children.size()>0) {
                node.children.forEach(stack::offer);
            }
        }
        return nodes;
    }

    /**
     * Returns copies from this node up to the root, this node first; each copy lacks children and
     * parent, so the path can be serialized without the rest of the tree.
     */
    public List<ElementInfo> getElementPath() {
        List<ElementInfo> elementPath = ListUtils.newList();
        ElementInfo curNode = this;
        while (curNode != null) {
            elementPath.add(curNode.copyWithoutChildren());
            curNode = curNode.getParent();
        }
        return elementPath;
    }

    /**
     * Takes getTextOrDescription, trims it and returns the part before the first run of digits, so
     * 'Inbox 12' gives 'Inbox'. A text starting with digits, such as '3 new', falls back to the
     * full text because the first piece is empty. An all-digit text splits to an empty array, the
     * index throws and the catch returns an empty string. For one specific resource id, the part
     * before the first comma is returned instead.
     */
    public String getMainText() {
            String fullText = getTextOrDescription();
            if(fullText != null){
                fullText = fullText.trim();
            }
            // 去除前后空格
            if (TextUtils.isEmpty(fullText)) {
                return "";
            } else if ("com.tencent.mm:id/b4r".equals(this.resourceId)) {
                String text = fullText;
                return text.split(",")[0];
            } else {
                try {
                    String splitText = fullText.split("\\s*\\d+\\s*")[0];
                    if(TextUtils.isEmpty(splitText))
                        return fullText;
                    else
                        return splitText;
                } catch (Exception e) {
                    return "";
                }
            }
    }

    /**
     * Returns the first non-empty contentDescription in breadth-first order and does not descend
     * below a node that has one; any non-empty value qualifies, including an all-digit one.
     */
    public String getNotOnlyNumberContentDescriptionRecursion() {
        LinkedList<ElementInfo> stack = new LinkedList<>();
        stack.offer(this);
        ElementInfo node;
        while (stack.size() > 0) {
            node = stack.poll();
            if (!TextUtils.isEmpty(node.contentDescription)) {
                return node.contentDescription;
            } else if (node.children!=null && node.children.size()>0) {
                node.children.forEach(stack::offer);
            }
        }
        return null;
    }

    /**
     * Drops all-digit texts only when there are at least two. A lone '12' is returned, ['12','34']
     * gives null, and ['12','Inbox'] gives 'Inbox'.
     */
    public String getNotOnlyNumberTextRecursion() {
        List<String> allText = getAllText();
        if(allText.size() > 1){
            allText = allText.stream()
                    .filter(text -> !text.matches("\\d+"))
                    .filter(text -> !TextUtils.isEmpty(text))
                    .collect(Collectors.toList());
        }
        return allText.size() > 0 ? allText.get(0) : null;
    }


    /**
     * Like getAllTextNodes, except that a node whose text is only whitespace is expanded instead
     * of collected. All-digit texts and android.widget.Image nodes are dropped without expanding
     * their children.
     */
    public List<ElementInfo> getTextNodes() {
        LinkedList<ElementInfo> stack = new LinkedList<>();
        stack.offer(this);
        List<ElementInfo> nodes = new ArrayList<>();
        ElementInfo node;
        while (stack.size() > 0) {
            node = stack.poll();
            if (node == null) {
                continue;
            }
            if (!TextUtils.isEmpty(node.text) && !TextUtils.isEmpty(trim(node.text))) {
                if (!node.text.matches("\\d+")
                        && !"android.widget.Image".equals(node.className)) {
                    nodes.add(node);
                }
            } else if (node.children!=null && node.children.size()>0) {
                node.children.forEach(stack::offer);
            }
        }
        return nodes;
    }

    /**
     * Sorts the candidates so that android.widget.TextView nodes come first, same-class nodes are
     * ordered tallest first and other classes by name. It then returns the first candidate whose
     * text, or description when the text is empty, still has characters after stripping
     * punctuation, digits and whitespace. If every candidate strips to empty, the last candidate's
     * value is returned; with no candidates the result is null.
     */
    public String getTextOrDescription() {
        List<ElementInfo> elements = getTextOrDescriptionNodes();
        if (elements.size() > 0) {
            // Two different non-TextView classes are ordered by class name.
            elements.sort((o1, o2) -> {
                if (o1.className.equals(o2.className)) {
                    return o2.bounds.calcHeight() - o1.bounds.calcHeight();
                }
                if (o1.className.equals("android.widget.TextView")) {
                    return -1;
                }
                if (o2.className.equals("android.widget.TextView")) {
                    return 1;
                }
                return o1.className.compareTo(o2.className);
            });
            String text = "";
            for (int i = 0; i < elements.size(); i++) {
                ElementInfo info = elements.get(i);
                if(!TextUtils.isEmpty(info.text)){
                    text = info.text;
                }
                else if(!TextUtils.isEmpty(info.contentDescription)){
                    text = info.contentDescription;
                }
                else{
                    text = "";
                }
                // The class covers , ; . ! whitespace and digits, and *-+ is a range covering *
                // and +; '3.5+' strips to empty and is skipped, while '12:30' keeps ':' and is
                // accepted.
                if(TextUtils.isEmpty(text.replaceAll("[,;.!*-+\\s\\d]", ""))){
                    continue;
                }
                else{
                    break;
                }
            }
            return text;
        }
        return null;
    }

    /**
     * Breadth-first search in which a node's description takes precedence over its text. A usable
     * description (not blank, not all digits, under 40 characters) adds the node. A non-blank
     * description that fails those tests excludes the node without checking its text or children.
     * Otherwise the text follows the getTextNodes rules, and only nodes with neither are expanded.
     */
    public List<ElementInfo> getTextOrDescriptionNodes() {
        LinkedList<ElementInfo> stack = new LinkedList<>();
        stack.offer(this);
        List<ElementInfo> nodes = new ArrayList<>();
        ElementInfo node;
        while (stack.size() > 0) {
            node = stack.poll();
            if (!TextUtils.isEmpty(node.contentDescription) && !TextUtils.isEmpty(trim(node.contentDescription))) {
                if (!node.contentDescription.matches("\\d+") && node.contentDescription.length() < 40) {
                    nodes.add(node);
                }
            }
            else if (!TextUtils.isEmpty(node.text) && !TextUtils.isEmpty(trim(node.text))) {
                if (!node.text.matches("\\d+")
                        && !"android.widget.Image".equals(node.className)) {
                    nodes.add(node);
                }
            } else if (node.children!=null && node.children.size()>0) {
                node.children.forEach(stack::offer);
            }
        }
        return nodes;
    }

    /**
     * Compares by identity while walking parent links, so an equal copy does not count; false for
     * a root.
     */
    public boolean hasAncestor(ElementInfo info) {
        ElementInfo p = getParent();
        while (p != null) {
            if (p == info) {
                return true;
            }
            p = p.getParent();
        }
        return false;
    }


    /**
     * Depth-first search over the recorded descendants, not this node itself, for any one that
     * passes canMatch against the live node.
     */
    public boolean hasElementInfoChildrenMatch(AccessibilityNodeInfo node) {
        if (node == null) {
            return false;
        }

        if (children != null) {
            for (ElementInfo child : children) {
                if ((child.canMatch(node))
                        || child.hasElementInfoChildrenMatch(node)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * True when this lies entirely above other (touching allowed) and both share a horizontal
     * center, compared as left+right sums to avoid halving. For this [0,0,100,50] and other
     * [20,60,80,90], both sums are 100 and 50 <= 60, so the result is true.
     */
    public boolean isElementBottomCenter(ElementInfo other) {
        return this.bounds.bottom <= other.bounds.top
                && this.bounds.left + this.bounds.right == other.bounds.left + other.bounds.right;
    }

    /**
     * Same test on the other axis: this ends at or before other's left, and the vertical centers
     * match by comparing top+bottom sums.
     */
    public boolean isElementRightCenter(ElementInfo other) {
        return this.bounds.right <= other.bounds.left
                && this.bounds.top + this.bounds.bottom == other.bounds.top + other.bounds.bottom;
    }



    /**
     * android.graphics.Rect.contains treats right and bottom as exclusive and treats an empty rect
     * as containing nothing.
     */
    public boolean isPosInRect(int x ,int y)
    {
        if(bounds != null)
        {
            android.graphics.Rect rect = bounds.toGraphicsRect();
            return rect.contains(x,y);
        }
        else
            return false;
    }

    /**
     * A kept live node gives the current visibility; otherwise the value captured at construction
     * or parsed from JSON is used.
     */
    @Deprecated
    public boolean isVisibleToUser() {
        if(getAccessibilityNodeInfo() != null) {
            return getAccessibilityNodeInfo().isVisibleToUser();
        } else {
            return !invisibleToUser;
        }
    }


    /**
     * Recursively recycles every kept node in the subtree. The fields are not cleared, so unWrap
     * and getAccessibilityNodeInfo then return recycled nodes.
     */
    public void recycle() {
        if(this.accessibilityNodeInfo != null) {
            this.accessibilityNodeInfo.recycle();
        }
        if(this.children != null && this.children.size() > 0) {
            this.children.forEach(c ->{
                if(c != null) {
                    c.recycle();
                }
            });
        }
    }

    /**
     * Rebuilds parent links and levels below this node, starting from its own level, as needed for
     * a tree parsed from JSON; this node's own parent and level are left unchanged.
     */
    public void refreshParentAndLevel(){
        if(this.children!=null) {
            for (ElementInfo child : this.children) {
                child.parent = this;
                child.level = this.level + 1;
                child.refreshParentAndLevel();
            }
        }
    }

    /**
     * Renumbers the subtree starting from level but, unlike refreshParentAndLevel, leaves parent
     * links untouched.
     */
    public void setLevel(int level) {
        this.level = level;
        if (children != null) {
            children.forEach(child -> child.setLevel(level + 1));
        }
    }

    public void setParent(ElementInfo parent) {
        this.parent = parent;
    }

    @NonNull
    @Override
    public String toString() {
        GsonBuilder gsonBuilder = new GsonBuilder();
        gsonBuilder.excludeFieldsWithoutExposeAnnotation();
        Gson gson = gsonBuilder.create();
        return gson.toJson(this);
    }

    /**
     * Strips leading and trailing regex whitespace, and null stays null; the text searches use it
     * to treat whitespace-only values as empty.
     */
    public String trim(String str) {
        if(str == null) {
            return null;
        }
        str = str.replaceAll("^\\s*", "");
        str = str.replaceAll("\\s*$", "");
        return str;
    }

    /**
     * Same handle as getAccessibilityNodeInfo; null unless the tree was captured with
     * keepNodeInfo.
     */
    public AccessibilityNodeInfo unWrap() {
        return accessibilityNodeInfo;
    }
}

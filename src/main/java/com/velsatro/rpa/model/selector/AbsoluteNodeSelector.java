/*
 * Selects ElementInfo nodes from a tree by checking each node's text, content description,
 * resource id, class name and boolean state flags against per-criterion settings. A criterion is
 * checked only when its *Matters flag is set. getNode runs one traversal per source node according
 * to mode and merges the results without duplicates, in first-found order. canMatchNode is the
 * single predicate that every traversal shares. The JSON constructor and export use the same field
 * names through reflection, so exported props can be read back, and subDistance's maximum is
 * written as "*".
 */
package com.velsatro.rpa.model.selector;

import android.text.TextUtils;

import com.google.gson.JsonObject;
import com.velsatro.rpa.model.ElementInfo;

import util.ListUtils;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

public class AbsoluteNodeSelector extends NodeSelector {
    /**
     * Traversal strategy chosen in getNode; UNKNOWN makes getNode return nothing for every source.
     */
    public enum Mode {
        MODE_FIRST_SATISFY_ANCESTOR("MODE_FIRST_SATISFY_ANCESTOR"),
        MODE_SELF_SATISFY("MODE_SELF_SATISFY"),
        MODE_SUB_TREE_CONTAINS("MODE_SUB_TREE_CONTAINS"),
        MODE_EXCLUDE_SUB("MODE_EXCLUDE_SUB"),
        UNKNOWN("UNKNOWN");
        private final String str;

        Mode(String str) {
            this.str = str;
        }

        public static String getStr(Mode m) {
            return m.str;
        }

        /**
         * Maps the exact constant name back to its constant. Null or any other string, including
         * lowercase forms, gives UNKNOWN, so a bad mode in JSON is not an error but a selector
         * that selects nothing.
         */
        public static Mode getFromStr(String str) {
            if (Objects.equals(str, "MODE_SELF_SATISFY")) {
                return MODE_SELF_SATISFY;
            }
            if (Objects.equals(str, "MODE_SUB_TREE_CONTAINS")) {
                return MODE_SUB_TREE_CONTAINS;
            }
            if (Objects.equals(str, "MODE_EXCLUDE_SUB")) {
                return MODE_EXCLUDE_SUB;
            }
            if (Objects.equals(str, "MODE_FIRST_SATISFY_ANCESTOR")) {
                return MODE_FIRST_SATISFY_ANCESTOR;
            }
            return UNKNOWN;
        }

        @Override public String toString() {
            return str;
        }
    }
    public Mode mode;
    /**
     * Number of ancestor levels MODE_SUB_TREE_CONTAINS adds above each match; Integer.MAX_VALUE
     * means no limit and is exchanged in JSON as "*".
     */
    public int subDistance;
    /**
     * When true, text must equal matchText exactly; when false, matchText need only appear as a
     * literal substring. It is only read while textReg is still null.
     */
    public boolean shouldTextFullMatch;
    public boolean shouldContentDescFullMatch;
    /**
     * Wanted value of the node's clickable flag; like the other should* flags below, it is
     * compared only when the paired *Matters flag is true.
     */
    public boolean shouldClickable;
    public boolean shouldLongClickable;
    public boolean shouldEditable;
    public boolean shouldEnabled;
    public boolean shouldScrollable;
    public boolean shouldCheckable;
    public boolean shouldChecked;
    public boolean shouldSelected;
    public boolean shouldFocusable;
    public boolean shouldPassword;
    public String matchText;
    public String matchContentDescText;
    public String matchClassNameText;
    public String matchResourceIdText;
    /**
     * Compiled matcher for text, either loaded from JSON or built on first use from matchText and
     * then reused. Changing matchText or shouldTextFullMatch afterwards has no effect until this
     * is set back to null.
     */
    public Pattern textReg;
    public Pattern contentDescReg;
    /**
     * For resource id and class name, a non-empty match string rebuilds these patterns on every
     * check, so a pattern loaded from JSON only takes effect when the match string is empty.
     */
    public Pattern resourceIdReg;
    public Pattern classNameReg;
    public boolean textMatters;
    public boolean contentDescMatters;
    public boolean resourceIdMatters;
    public boolean classNameMatters;
    public boolean clickableMatters;
    public boolean longClickableMatters;
    public boolean editableMatters;
    public boolean enabledMatters;
    public boolean scrollableMatters;
    public boolean checkableMatters;
    public boolean checkedMatters;
    public boolean selectedMatters;
    public boolean focusableMatters;
    public boolean passwordMatters;
    public boolean textVariateMatters;
    public String matchTextVariateKey;

    /**
     * A fresh selector takes the current time in milliseconds as its id and by default matches
     * nodes anywhere in each source subtree.
     */
    public AbsoluteNodeSelector() {
        this.identifier = System.currentTimeMillis();
        mode = Mode.MODE_SELF_SATISFY;
    }

    /**
     * Requires "id", "mode" and "props"; if one is missing, get returns null and the call throws.
     */
    public AbsoluteNodeSelector(JsonObject object) {
        identifier = object.get("id").getAsLong();
        mode = Mode.getFromStr(object.get("mode").getAsString());

        JsonObject props = object.get("props").getAsJsonObject();
        Set<String> fields = props.keySet();

        // Each props key is written to the declared field of the same name, and the field's type
        // decides how the JSON value is read.
        for (String field : fields) {
            if ("subDistance".equals(field)) {
                String str = props.get("subDistance").getAsString();
                // Example: "*" becomes Integer.MAX_VALUE and "3" becomes 3; any other non-number
                // throws NumberFormatException out of the constructor.
                if (Objects.equals(str, "*")) {
                    subDistance = Integer.MAX_VALUE;
                } else {
                    subDistance = Integer.parseInt(str);
                }
                continue;
            }
            Field f;
            try {
                f = this.getClass().getDeclaredField(field);
                boolean isReg = f.getType().isAssignableFrom(Pattern.class);
                if (isReg) {
                    String string = props.get(field).isJsonNull() ? null : props.get(field).getAsString();
                    // A null or empty pattern leaves the field null, which canMatchNode treats as
                    // not yet built.
                    if(!TextUtils.isEmpty(string)) {
                        f.set(this, Pattern.compile(string));
                    }
                    continue;
                }
                boolean isStr = f.getType().isAssignableFrom(String.class);
                if (isStr) {
                    String string = props.get(field).isJsonNull() ? null : props.get(field).getAsString();
                    f.set(this, string);
                    continue;
                }
                // Every remaining field is read as a boolean, such as the should* and *Matters
                // flags.
                f.set(this, props.get(field).getAsBoolean());
            } catch (NoSuchFieldException e) {
                StringBuilder sb = new StringBuilder();
                sb.append("AbsoluteNodeSelector: field not found ").append(field);
            } catch (IllegalAccessException e) {
                StringBuilder sb = new StringBuilder();
                sb.append("AbsoluteNodeSelector: can not access ").append(field);
            } catch (PatternSyntaxException ignored) {
            }

        }
    }

    /**
     * Returns true only when the node passes every enabled criterion, so with no *Matters flag set
     * any non-null node matches. Checks run in order (text, content description, resource id,
     * class name, then flags) and return false at the first failure.
     */
    private boolean canMatchNode(ElementInfo node) {
        if (node == null) {
            return false;
        }

        if (textMatters) {
            // Missing text is compared as the empty string, so a full-match selector with empty
            // matchText (pattern ^$) selects nodes that have no text.
            String text = TextUtils.isEmpty(node.text) ? "" : node.text;
            if (textReg == null) {
                if (shouldTextFullMatch) {
                    try {
                        // A failed compile leaves textReg null, and the null check below then
                        // skips the text criterion instead of failing the node.
                        textReg = Pattern.compile(toFullMatchRegexString(matchText));
                    } catch (Exception ignore) {
                    }
                } else {
                    // Substring mode finds the quoted literal anywhere, e.g. matchText "OK"
                    // matches text "Press OK". A null matchText quotes to an empty pattern, which
                    // find accepts for any text.
                    textReg = Pattern.compile(Pattern.quote(matchText == null ? "" : matchText));
                }
            }
            if (textReg != null && !textReg.matcher(text).find()) {
                return false;
            }
        }

        if (contentDescMatters) {
            // Same lazy build and caching as for text, driven by matchContentDescText and
            // shouldContentDescFullMatch.
            String contentDesc = TextUtils.isEmpty(node.contentDescription) ? "" : node.contentDescription;
            if (contentDescReg == null) {
                if (shouldContentDescFullMatch) {
                    try {
                        contentDescReg = Pattern.compile(toFullMatchRegexString(matchContentDescText));
                    } catch (Exception ignore) {
                    }
                } else {
                    contentDescReg = Pattern.compile(Pattern.quote(matchContentDescText == null ? "" : matchContentDescText));
                }
            }
            if (contentDescReg != null && !contentDescReg.matcher(contentDesc).find()) {
                return false;
            }
        }

        if (resourceIdMatters) {
            String resId = TextUtils.isEmpty(node.resourceId) ? "" : node.resourceId;
            // Resource id is always a literal substring match; there is no full-match option here.
            if (!TextUtils.isEmpty(matchResourceIdText)) {
                resourceIdReg = Pattern.compile(Pattern.quote(matchResourceIdText));
            }
            if (resourceIdReg != null && !resourceIdReg.matcher(resId).find()) {
                return false;
            }
        }

        if (classNameMatters) {
            String className = TextUtils.isEmpty(node.className) ? "" : node.className;
            if (!TextUtils.isEmpty(matchClassNameText)) {
                classNameReg = Pattern.compile(Pattern.quote(matchClassNameText));
            }
            if (classNameReg != null && !classNameReg.matcher(className).find()) {
                return false;
            }
        }

        // Each flag is compared with its wanted should* value only when its *Matters flag is set.
        if (clickableMatters && node.clickable != shouldClickable) {
            return false;
        }
        if (longClickableMatters && node.longClickable != shouldLongClickable) {
            return false;
        }
        if (editableMatters && node.editable != shouldEditable) {
            return false;
        }
        if (scrollableMatters && node.scrollable != shouldScrollable) {
            return false;
        }
        if (checkableMatters && node.checkable != shouldCheckable) {
            return false;
        }
        if (checkedMatters && node.checked != shouldChecked) {
            return false;
        }
        if (selectedMatters && node.selected != shouldSelected) {
            return false;
        }
        if (enabledMatters && node.enabled != shouldEnabled) {
            return false;
        }
        if (focusableMatters && node.focusable != shouldFocusable) {
            return false;
        }
        if (passwordMatters && node.password != shouldPassword) {
            return false;
        }
        return true;
    }

    /**
     * Starts at the parent, so root itself is never a candidate; adds the nearest matching
     * ancestor and stops, or adds nothing. The result is always true and getNode ignores it.
     */
    private boolean getResInFirstSatisfyAncestor(List<ElementInfo> out, ElementInfo root) {
        ElementInfo p = root.getParent();
        while (p != null) {
            if (canMatchNode(p)) {
                out.add(p);
                break;
            }
            p = p.getParent();
        }
        return true;
    }

    /**
     * Pre-order depth-first walk: root is tested before its children, so matches come out parent
     * before descendant and in child order.
     */
    private void getResInSelfSatisfy(List<ElementInfo> out, ElementInfo root) {
        if (canMatchNode(root)) {
            out.add(root);
        }
        List<ElementInfo> children = root.children;
        // A null child list counts as a leaf.
        if (children == null) {
            children = ListUtils.emptyList();
        }
        for (ElementInfo child : children) {
            getResInSelfSatisfy(out, child);
        }
    }

    /**
     * Tests only root itself, none of its descendants.
     */
    private void getResInSelfSatisfyButNoSub(List<ElementInfo> out, ElementInfo root) {
        if (canMatchNode(root)) {
            out.add(root);
        }
    }

    /**
     * Collects every match in root's subtree, then adds up to subDistance ancestors of each match,
     * which may lie above root. Example: with subDistance 2 and a match at depth 5, its ancestors
     * at depths 4 and 3 join the result; subDistance 0 adds none. The LinkedHashSet keeps matches
     * first, in pre-order, then newly reached ancestors, and drops duplicates.
     */
    private boolean getResInSubTreeContain(List<ElementInfo> out, ElementInfo root) {
        getResInSelfSatisfy(out, root);
        Set<ElementInfo> tmp = new LinkedHashSet<>(out);
        for (ElementInfo e : out) {
            ElementInfo p = e.getParent();
            int dis = 0;
            // The walk continues past ancestors already in tmp, because an earlier walk may have
            // stopped below this walk's own distance limit.
            while (dis < subDistance && p != null) {
                dis++;
                tmp.add(p);
                p = p.getParent();
            }
        }
        // out is rebuilt only after the loop, because the loop iterates over it.
        out.clear();
        out.addAll(tmp);
        return true;
    }

    /**
     * The root argument is unused here; each element of src is a start node for the chosen mode.
     * Results from all starts are merged in first-seen order with duplicates removed, so
     * overlapping subtrees of two src nodes yield each shared match once.
     */
    @Override
    public List<ElementInfo> getNode(ElementInfo root, List<ElementInfo> src) {
        Set<ElementInfo> resultSet = new LinkedHashSet<>();
        for(ElementInfo e : src) {
            List<ElementInfo> subResultSet = new ArrayList<>();
            if (mode == Mode.MODE_SELF_SATISFY) {
                getResInSelfSatisfy(subResultSet, e);
            } else if (mode == Mode.MODE_SUB_TREE_CONTAINS) {
                getResInSubTreeContain(subResultSet, e);
            } else if (mode == Mode.MODE_EXCLUDE_SUB) {
                getResInSelfSatisfyButNoSub(subResultSet, e);
            } else if (mode == Mode.MODE_FIRST_SATISFY_ANCESTOR) {
                getResInFirstSatisfyAncestor(subResultSet, e);
            }
            resultSet.addAll(subResultSet);
        }
        return new ArrayList<>(resultSet);
    }

    /**
     * Adds mode and a props object to the base id and name, using the same keys the JSON
     * constructor reads.
     */
    @Override
    public JsonObject export() {
        JsonObject object = super.export();

        object.addProperty("mode", Mode.getStr(mode));
        JsonObject props = new JsonObject();
        object.add("props", props);
        if (subDistance == Integer.MAX_VALUE) {
            props.addProperty("subDistance", "*");
        } else {
            props.addProperty("subDistance", String.valueOf(subDistance));
        }
        // Any reflection failure stops the field loop silently and keeps the props written so far.
        try {
            Field[] fields = this.getClass().getDeclaredFields();
            // Fields are picked by name: should* and *Matters as booleans, *Reg as pattern source
            // when non-null, *Text as a string or JSON null, plus matchTextVariateKey. mode and
            // subDistance are written above.
            for (Field f : fields) {
                if (f.getName().startsWith("should") || f.getName().endsWith("Matters")) {
                    props.addProperty(f.getName(), f.getBoolean(this));
                } else if (f.getName().endsWith("Reg")) {
                    Pattern p = (Pattern) f.get(this);
                    if (p != null) {
                        // A lazily built pattern is exported too, so after a match the JSON holds
                        // the quoted or anchored form that canMatchNode produced.
                        props.addProperty(f.getName(), p.toString());
                    }
                } else if (f.getName().endsWith("Text")) {
                    Object txt = f.get(this);
                    props.addProperty(f.getName(), txt == null ? null : txt.toString());
                } else if (f.getName().equals("matchTextVariateKey")) {
                    Object txt = f.get(this);
                    props.addProperty(f.getName(), txt == null ? null : txt.toString());
                }
            }
        } catch (Exception ignore) {
        }

        return object;
    }

    public String getMatchText() {
        return matchText == null ? "" : matchText;
    }

    public String getMatchContentDesc() {
        return matchContentDescText == null ? "" : matchContentDescText;
    }

    /**
     * Prefers non-empty matchText, then non-empty matchContentDescText, else the empty string.
     */
    public String getMatchTextOrContentDescription() {
        if (!TextUtils.isEmpty(matchText)) {
            return matchText;
        } else if (!TextUtils.isEmpty(matchContentDescText)) {
            return matchContentDescText;
        } else {
            return "";
        }
    }

}

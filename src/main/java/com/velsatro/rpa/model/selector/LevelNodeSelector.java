/*
 * Selects nodes by tree level. In CHILD mode getNode returns the leaf nodes under the given root
 * and ignores the src list; PARENT and UNKNOWN return an empty list. The level type is exchanged
 * with JSON as an integer under "levelType".
 */
package com.velsatro.rpa.model.selector;

import com.google.gson.JsonObject;
import com.velsatro.rpa.model.ElementInfo;

import java.util.ArrayList;
import java.util.List;

public class LevelNodeSelector extends NodeSelector {
    public enum LevelType {
        PARENT(0),
        CHILD(1),
        UNKNOWN(-1);
        private final int value;

        LevelType(int value) {
            this.value = value;
        }

        public static int getValue(LevelType m) {
            return m.value;
        }

        /**
         * 0 and 1 map to PARENT and CHILD; any other number gives UNKNOWN.
         */
        public static LevelType getFromInt(int v) {
            switch (v) {
                case 0:
                    return PARENT;
                case 1:
                    return CHILD;
                default:
                    return UNKNOWN;
            }
        }
        public int toInt() {
            return value;
        }
    }

    public LevelType mLevelType;

    public LevelNodeSelector() {
        mLevelType = LevelType.CHILD;
    }

    /**
     * "id" is optional, keeping the inherited -1 when absent; "levelType" is required, and a
     * missing key throws.
     */
    public LevelNodeSelector(JsonObject object) {
        identifier = object.has("id") ? object.get("id").getAsLong() : identifier;
        mLevelType = LevelType.getFromInt(object.get("levelType").getAsInt());
    }

    /**
     * Adds only nodes whose child list is null, in depth-first order. A node with an empty,
     * non-null list is neither added nor descended into, so it contributes nothing.
     */
    private void getAllChildNode(List<ElementInfo> out, ElementInfo node) {
        List<ElementInfo> children = node.children;
        if (children != null) {
            for (ElementInfo e : children) {
                getAllChildNode(out, e);
            }
        } else {
            out.add(node);
        }
    }

    @Override
    public JsonObject export() {
        JsonObject object = super.export();
        // A null level type is left out of the JSON; reading that JSON back fails, because the
        // constructor needs the key.
        if (mLevelType != null) {
            object.addProperty("levelType", LevelType.getValue(mLevelType));
        }
        return object;
    }

    @Override
    public List<ElementInfo> getNode(ElementInfo root, List<ElementInfo> src) {
        List<ElementInfo> resultSet = new ArrayList<>();
        if (mLevelType == LevelType.CHILD) {
            getAllChildNode(resultSet, root);
        }
        return new ArrayList<>(resultSet);
    }
}

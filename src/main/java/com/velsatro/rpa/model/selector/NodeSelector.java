/*
 * Base type for selectors that pick ElementInfo nodes from a tree, with JSON support. export
 * writes the id and the runtime class's simple name, and obtain reads that name back to build the
 * named class in this package through its JsonObject constructor. Subclasses add their own keys on
 * top of the base export.
 */
package com.velsatro.rpa.model.selector;

import android.text.TextUtils;

import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.velsatro.rpa.model.ElementInfo;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

public abstract class NodeSelector {
    /**
     * Stays -1 until a subclass constructor or JSON sets it.
     */
    public long identifier = -1L;

    public abstract List<ElementInfo> getNode(ElementInfo root, List<ElementInfo> src);

    /**
     * Convenience form that uses root as the only source node.
     */
    public final List<ElementInfo> getNode(ElementInfo root) {
        List<ElementInfo> src = new ArrayList<>();
        src.add(root);
        return getNode(root, src);
    }

    @SuppressWarnings("JavaReflectionMemberAccess")
    public static NodeSelector obtain(JsonObject object) {
        if (object == null) {
            return null;
        }
        try {
            // Used when neither key is present.
            String className = "SelectorChain";
            // the selector class is named by "type", else by "name"
            if (object.has("type")) {
                className = object.get("type").getAsString();
            } else if (object.has("name")) {
                className = object.get("name").getAsString();
            }
            Class<?> clazz = Class.forName(NodeSelector.class.getPackage().getName() + "." + className);
            Constructor<?> constructor = clazz.getConstructor(JsonObject.class);
            return (NodeSelector) constructor.newInstance(object);
        } catch (NoSuchMethodException | JsonParseException | ClassNotFoundException | InstantiationException |
                 IllegalAccessException | InvocationTargetException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Anchors the quoted literal so only whole-string equality matches: "a.b" gives "^\Qa.b\E$",
     * which matches "a.b" but not "axb" or "a.bc". Null or empty input gives "^$".
     */
    public static String toFullMatchRegexString(String str) {
        if (TextUtils.isEmpty(str)) {
            return "^$";
        } else {
            return "^" + Pattern.quote(str) + "$";
        }
    }

    /**
     * The "name" written here is the key obtain reads back to pick the subclass when no "type" is
     * present.
     */
    public JsonObject export() {
        try {
            JsonObject object = new JsonObject();
            object.addProperty("id", identifier);
            object.addProperty("name", this.getClass().getSimpleName());
            return object;
        } catch (Exception ignore) {
            return null;
        }
    }
}

package com.velsatro.rpa.model.selector;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.velsatro.rpa.model.ElementInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * Selectors applied one after another: each one selects from what the one before it found, the
 * first one from the source nodes. The chain finds nothing once a selector finds nothing.
 */
public class SelectorChain extends NodeSelector {
    public List<NodeSelector> selectors = new ArrayList<>();
    public String customName;
    /** The step succeeds when the chain finds no node. */
    public boolean inexistence;
    public boolean ignoreWebView;

    public SelectorChain() {
        this.identifier = System.currentTimeMillis();
    }

    public SelectorChain(JsonObject object) {
        identifier = object.has("id") ? object.get("id").getAsLong() : System.currentTimeMillis();
        if (object.has("customName") && !object.get("customName").isJsonNull()) {
            customName = object.get("customName").getAsString();
        }
        if (object.has("inexistence")) inexistence = object.get("inexistence").getAsBoolean();
        if (object.has("ignoreWebView")) ignoreWebView = object.get("ignoreWebView").getAsBoolean();
        if (object.has("selectors")) {
            for (JsonElement element : object.getAsJsonArray("selectors")) {
                NodeSelector selector = NodeSelector.obtain(element.getAsJsonObject());
                if (selector != null) selectors.add(selector);
            }
        }
    }

    @Override
    public List<ElementInfo> getNode(ElementInfo root, List<ElementInfo> src) {
        List<ElementInfo> current = src;
        for (NodeSelector selector : selectors) {
            if (current == null || current.isEmpty()) return new ArrayList<>();
            current = selector.getNode(root, current);
        }
        return current != null ? current : new ArrayList<>();
    }

    @SuppressWarnings("unchecked")
    public <T extends NodeSelector> T getLastSelectorByType(Class<T> type) {
        for (int i = selectors.size() - 1; i >= 0; i--) {
            if (type.isInstance(selectors.get(i))) return (T) selectors.get(i);
        }
        return null;
    }

    @Override
    public JsonObject export() {
        JsonObject object = super.export();
        if (object == null) return null;
        object.addProperty("customName", customName);
        object.addProperty("inexistence", inexistence);
        object.addProperty("ignoreWebView", ignoreWebView);
        JsonArray array = new JsonArray();
        for (NodeSelector selector : selectors) {
            JsonObject exported = selector.export();
            if (exported != null) array.add(exported);
        }
        object.add("selectors", array);
        return object;
    }
}

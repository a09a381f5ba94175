package com.velsatro.rpa.model.selector;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.velsatro.rpa.model.ElementInfo;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Combines what other chains of the record select: "and" keeps the nodes that every chain finds,
 * any other operation ("or") the nodes that one of them finds.
 */
public class OperationSelector extends NodeSelector {
    public String op = "or";
    public List<Long> refIds = new ArrayList<>();
    public List<SelectorChain> chains = new ArrayList<>();

    public OperationSelector(JsonObject object) {
        identifier = object.has("id") ? object.get("id").getAsLong() : System.currentTimeMillis();
        if (object.has("op")) op = object.get("op").getAsString();
        if (object.has("refIds")) {
            for (JsonElement id : object.getAsJsonArray("refIds")) refIds.add(id.getAsLong());
        }
    }

    public void assignSelectorChain(Map<Long, SelectorChain> map) {
        chains.clear();
        for (Long id : refIds) {
            SelectorChain chain = map.get(id);
            if (chain != null) chains.add(chain);
        }
    }

    @Override
    public List<ElementInfo> getNode(ElementInfo root, List<ElementInfo> src) {
        Set<ElementInfo> result = null;
        for (SelectorChain chain : chains) {
            List<ElementInfo> found = chain.getNode(root, src);
            if (result == null) {
                result = new LinkedHashSet<>(found);
            } else if ("and".equals(op)) {
                result.retainAll(found);
            } else {
                result.addAll(found);
            }
        }
        return result != null ? new ArrayList<>(result) : new ArrayList<>();
    }

    @Override
    public JsonObject export() {
        JsonObject object = super.export();
        if (object == null) return null;
        object.addProperty("op", op);
        JsonArray ids = new JsonArray();
        for (Long id : refIds) ids.add(id);
        object.add("refIds", ids);
        return object;
    }
}

package com.velsatro.rpa.model.selector;

import com.google.gson.JsonObject;
import com.velsatro.rpa.model.ElementInfo;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** Selects what another chain of the same record selects (by the chain's id). */
public class SelectorChainRefSelector extends NodeSelector {
    public long refSelectorChainId;
    public SelectorChain chain;

    public SelectorChainRefSelector(JsonObject object) {
        identifier = object.has("id") ? object.get("id").getAsLong() : System.currentTimeMillis();
        if (object.has("refSelectorChainId")) refSelectorChainId = object.get("refSelectorChainId").getAsLong();
    }

    public void assignSelectorChain(Map<Long, SelectorChain> chains) {
        chain = chains.get(refSelectorChainId);
    }

    @Override
    public List<ElementInfo> getNode(ElementInfo root, List<ElementInfo> src) {
        return chain != null ? chain.getNode(root, src) : new ArrayList<>();
    }

    @Override
    public JsonObject export() {
        JsonObject object = super.export();
        if (object != null) object.addProperty("refSelectorChainId", refSelectorChainId);
        return object;
    }
}

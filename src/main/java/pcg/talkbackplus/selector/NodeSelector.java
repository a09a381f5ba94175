/*
 * Base for selectors that pick accessibility nodes, with a JSON form from which they are rebuilt
 * by reflection. Subclasses implement the two-argument getNode, and the one-argument form seeds it
 * with the start node. obtain maps a JSON object to a class in this package by name and calls its
 * JsonObject constructor, so each such subclass needs a public one.
 */
package pcg.talkbackplus.selector;

import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.List;

import plus.accessibility.node.NodeInfo;

public abstract class NodeSelector {
    /**
     * Stays -1 until set; export writes it as the id property.
     */
    public long identifier=-1;
    public abstract List<NodeInfo> getNode(NodeInfo node, List<NodeInfo> list);

    public final List<NodeInfo> getNode(NodeInfo node){
        List<NodeInfo> resultList = new ArrayList<>();
        resultList.add(node);
        return getNode(node, resultList);
    }

    public JsonObject export() {
        try{
            JsonObject jsonObject = new JsonObject();
            jsonObject.addProperty("id", identifier);
            // obtain later resolves this simple class name, so an exported object with no type key
            // maps back to the same class.
            jsonObject.addProperty("name", this.getClass().getSimpleName());
            return jsonObject;
        }catch (Exception e){
            return null;
        }
    }

    public static NodeSelector obtain(JsonObject jsonObject) {
        if(jsonObject==null)
            return null;
        try {
            String className;
            // "type" takes precedence over "name", and with neither SelectorChain is used, e.g.
            // {"name":"Foo"} loads pcg.talkbackplus.selector.Foo.
            if(jsonObject.has("type"))
                className = jsonObject.get("type").getAsString();
            else if(jsonObject.has("name"))
                className = jsonObject.get("name").getAsString();
            else
                className = "SelectorChain";

            Class<?> clz = Class.forName(NodeSelector.class.getPackage().getName() + "." + className);
            Constructor<?> nodeSelectorConstructor = clz.getConstructor(JsonObject.class);
            return (NodeSelector) nodeSelectorConstructor.newInstance(jsonObject);
        } catch (NoSuchMethodException | JsonParseException | ClassNotFoundException | InstantiationException | IllegalAccessException | InvocationTargetException e) {
            e.printStackTrace();
            // Each caught lookup or construction failure yields null instead of an exception.
            return null;
        }
    }
}

/*
 * Links each visited value to its parent and key, so a node can print its location as a path
 * string. toString walks up the parent chain recursively and caches each node's result.
 */
package json.parse;

import java.lang.reflect.Type;

public class JsonPath {
    public final JsonPath parent;
    public final Object    key;
    public Object          value;
    public final int       depth;
    public transient String        cachedPath;
    public Type           type;

    public JsonPath(JsonPath parent, Object value, Object key){
        this.parent = parent;
        this.value = value;
        this.key = key;
        // The root has depth 0, and each child adds 1.
        this.depth = parent == null ? 0 : parent.depth + 1;
    }

    @Override
    public String toString() {
        if (cachedPath == null) {
            if (parent == null) {
                cachedPath = "$";
            } else if (key instanceof Integer) {
                cachedPath = parent.toString() + "[" + key + "]";
            } else {
                cachedPath = parent.toString() + "." + key;
            }
        }
        return cachedPath;
    }
}

package app.payload;

import java.util.Map;

/**
 * A self-describing piece of data: the schema it follows and its fields.
 */
public class UnstructuredEvent {
    public final String schema;
    public final Map<String, Object> data;

    public UnstructuredEvent(String schema, Map<String, Object> data) {
        this.schema = schema;
        this.data = data;
    }

    /** As sent: {"schema": ..., "data": {...}}. */
    public Map<String, Object> toMap() {
        Map<String, Object> map = new java.util.LinkedHashMap<>();
        map.put("schema", schema);
        map.put("data", data);
        return map;
    }
}

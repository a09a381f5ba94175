package com.velsatro.shared.communicate.config;

import java.util.HashMap;
import java.util.Map;

/**
 * Named values passed between the host and the engine; a getter answers null when the name is
 * absent or holds another type.
 */
public class Config {
    private final Map<String, Object> values = new HashMap<>();

    public void putValue(String key, Object value) {
        values.put(key, value);
    }

    public Object getValue(String key) {
        return values.get(key);
    }

    public String getString(String key) {
        Object value = values.get(key);
        return value instanceof String ? (String) value : null;
    }

    public Boolean getBoolean(String key) {
        Object value = values.get(key);
        return value instanceof Boolean ? (Boolean) value : null;
    }
}

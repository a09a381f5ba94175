package com.velsatro.shared.communicate.result;

import java.util.HashMap;
import java.util.Map;

/**
 * The host's answer to an engine request: plain values and objects under the names asked for.
 */
public class RequestResult {
    private final Map<String, Object> values = new HashMap<>();

    public void putValue(String key, Object value) {
        values.put(key, value);
    }

    public void putObject(String key, Object value) {
        values.put(key, value);
    }

    public Object getValue(String key) {
        return values.get(key);
    }
}

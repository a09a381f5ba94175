/*
 * Walks a value made of org.json arrays and objects depth-first and reports whether any element at
 * any depth is a byte array. Arrays and objects recurse into each element, and a byte[] ends the
 * search with true. Every other value, including strings, numbers and null, counts as no binary
 * data.
 */
package app.json;

import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Helper that recursively inspects JSON structures for binary payloads.
 */
public class JsonBinaryChecker {

    public static final Logger logger = Logger.getLogger(JsonBinaryChecker.class.getName());

    /**
     * Checks whether the provided value contains binary data.
     */
    public static boolean containsBinaryData(Object value) {
        if (value == null) {
            return false;
        }
        if (value instanceof byte[]) {
            return true;
        }
        if (value instanceof JSONArray) {
            JSONArray array = (JSONArray) value;
            int length = array.length();
            for (int i = 0; i < length; i++) {
                Object element;
                try {
                    // Null slots are passed on as plain null, which returns false.
                    element = array.isNull(i) ? null : array.get(i);
                } catch (JSONException e) {
                    logger.log(Level.WARNING, "An error occured while retrieving data from JSONArray", e);
                    // A read error ends the whole check with false, even if later elements would
                    // contain binary data.
                    return false;
                }
                if (containsBinaryData(element)) {
                    return true;
                }
            }
        } else if (value instanceof JSONObject) {
            JSONObject object = (JSONObject) value;
            for (Iterator<String> it = object.keys(); it.hasNext(); ) {
                String key = it.next();
                Object element;
                try {
                    element = object.get(key);
                } catch (JSONException e) {
                    logger.log(Level.WARNING, "An error occured while retrieving data from JSONObject", e);
                    return false;
                }
                if (containsBinaryData(element)) {
                    // The first binary value found stops the walk, so {"a":[1,{"b":bytes}]}
                    // returns true at the inner key.
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Same as {@link #containsBinaryData(Object)}.
     */
    public static boolean hasBinaryData(Object value) {
        return containsBinaryData(value);
    }
}

package common;

import java.util.Map;

/**
 * Typed reads of a form's values, which hold a field as a number or as the text a spinner or an
 * edit gave.
 */
public class AppRepository {

    /** The value as text, or null when the key is absent. */
    public static String getString(Map<String, Object> values, String key) {
        Object value = values == null ? null : values.get(key);
        return value == null ? null : value.toString();
    }

    /** The value as an int; fallback when it is absent or not a number. */
    public static int getInt(Map<String, Object> values, String key, int fallback) {
        Object value = values == null ? null : values.get(key);
        if (value instanceof Number) {
            return ((Number) value).intValue();
        }
        try {
            return value == null ? fallback : Integer.parseInt(value.toString().trim());
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

    /** The value as a long; 0 when it is absent or not a number. */
    public static long getLong(Map<String, Object> values, String key) {
        Object value = values == null ? null : values.get(key);
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        try {
            return value == null ? 0L : Long.parseLong(value.toString().trim());
        } catch (NumberFormatException e) {
            return 0L;
        }
    }
}

package json;

import com.google.gson.JsonElement;

/**
 * Read access to one JSON object's fields by name.
 */
public class JsonObject {
    private final com.google.gson.JsonObject object;

    public JsonObject(com.google.gson.JsonObject object) {
        this.object = object;
    }

    /** The field as text (a nested object or array as its JSON); null when absent or null. */
    public String getString(String key) {
        JsonElement element = object.get(key);
        if (element == null || element.isJsonNull()) {
            return null;
        }
        return element.isJsonPrimitive() ? element.getAsString() : element.toString();
    }

    /** The field as an int; 0 when absent, null or not a number. */
    public int getInt(String key) {
        JsonElement element = object.get(key);
        try {
            return element == null || element.isJsonNull() ? 0 : element.getAsInt();
        } catch (RuntimeException e) {
            return 0;
        }
    }
}

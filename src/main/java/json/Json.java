package json;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

/**
 * Parses JSON text that the server sends inside a string field.
 */
public class Json {

    /** The text's JSON object; null when the text is empty, malformed or not an object. */
    public static JsonObject parseObject(String text) {
        if (text == null || text.isEmpty()) {
            return null;
        }
        try {
            JsonElement element = JsonParser.parseString(text);
            return element.isJsonObject() ? new JsonObject(element.getAsJsonObject()) : null;
        } catch (RuntimeException e) {
            return null;
        }
    }
}

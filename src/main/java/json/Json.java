package json;

import org.json.JSONException;
import org.json.JSONObject;

/** Parses JSON text. */
public class Json {
    /** The object in the text, or null when the text is no JSON object. */
    public static JsonObject parseObject(String text) {
        if (text == null) return null;
        try {
            return new JsonObject(new JSONObject(text));
        } catch (JSONException e) {
            return null;
        }
    }
}

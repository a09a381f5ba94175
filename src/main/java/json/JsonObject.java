package json;

import org.json.JSONObject;

/** A parsed JSON object; an absent member reads as null or 0. */
public class JsonObject {
    public final JSONObject object;

    public JsonObject(JSONObject object) {
        this.object = object;
    }

    public String getString(String key) {
        return object.isNull(key) ? null : object.optString(key);
    }

    public int getInt(String key) {
        return object.optInt(key);
    }
}

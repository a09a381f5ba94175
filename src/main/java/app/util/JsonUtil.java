package app.util;

import android.util.Base64;

import java.nio.charset.StandardCharsets;

/**
 * The form chat JSON is stored in (and looked up by): URL-safe base64 of its UTF-8 bytes, one
 * line. Each call gives the fallback for null text or text that does not decode.
 */
public final class JsonUtil {

    private static final int FLAGS = Base64.URL_SAFE | Base64.NO_WRAP;

    private JsonUtil() {
    }

    public static String encode(String json, String fallback) {
        if (json == null) return fallback;
        return Base64.encodeToString(json.getBytes(StandardCharsets.UTF_8), FLAGS);
    }

    public static String format(String json, String fallback) {
        return encode(json, fallback);
    }

    public static String decode(String stored, String fallback) {
        if (stored == null) return fallback;
        try {
            return new String(Base64.decode(stored, FLAGS), StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return fallback;
        }
    }
}

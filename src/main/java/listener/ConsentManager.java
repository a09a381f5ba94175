package listener;

import android.net.Uri;

import java.util.UUID;

/**
 * Ids for requests and sessions: a random UUID; text converted for a URL.
 */
public class ConsentManager {

    public static String generateId() {
        return UUID.randomUUID().toString();
    }

    /**
     * The text percent-encoded for a URL path (spaces as %20), as a copy rule's mode 5 puts it
     * into its link; mode 6 form-encodes it instead.
     */
    public static String convert(String text) {
        return text == null ? "" : Uri.encode(text);
    }
}

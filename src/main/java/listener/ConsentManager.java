package listener;

import java.util.UUID;

/**
 * Ids for requests and sessions: a random UUID.
 */
public class ConsentManager {

    public static String generateId() {
        return UUID.randomUUID().toString();
    }
}

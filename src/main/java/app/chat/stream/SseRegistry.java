/*
 * Holds process-wide stream state: a list of conversation ids with a request in flight, and a map
 * from conversation id to its open SseEntry. The holder class creates the single instance on the
 * first getInstance call. Map access goes through synchronized methods, while the list is a
 * CopyOnWriteArrayList used without locking.
 */
package app.chat.stream;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Process-wide registry keyed by conversation id. It guards its collections against concurrent use, since
 * callers touch it from both network callbacks and the main thread.
 */
public class SseRegistry {
    public List<String> activeSessions;
    public HashMap<String, SseEntry> sseEntries;

    public static SseRegistry getInstance() {
        return SseRegistry.InstanceHolder.getInstance();
    }

    public static class InstanceHolder {
        public static final SseRegistry INSTANCE = new SseRegistry();

        public static SseRegistry getInstance() {
            return SseRegistry.InstanceHolder.INSTANCE;
        }
    }
    public SseRegistry() {
        // The fields have no initializers, so both checks always pass and simply create the
        // collections.
        if (activeSessions == null) {
            activeSessions = new CopyOnWriteArrayList<>();
        }
        if (sseEntries == null) {
            sseEntries = new HashMap<>();
        }
    }

    public void addActiveSession(String session) {
        activeSessions.add(session);
    }

    public synchronized void putEntry(String key, SseEntry entry) {
        if (sseEntries.get(key) != null) {
            sseEntries.replace(key, entry);
        } else {
            sseEntries.put(key, entry);
        }
    }

    /**
     * Returns the live list rather than a copy; CopyOnWriteArrayList lets callers iterate it while
     * others add or remove.
     */
    public List<String> getActiveSessions() {
        return activeSessions;
    }

    public synchronized SseEntry getEntry(String key) {
        if (sseEntries.get(key) != null) {
            return sseEntries.get(key);
        }
        return null;
    }

    public void removeActiveSession(String key) {
        activeSessions.remove(key);
    }

    public synchronized void removeEntry(String key) {
        sseEntries.remove(key);
    }
}

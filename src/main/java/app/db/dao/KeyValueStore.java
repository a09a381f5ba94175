/*
 * Contract for a string store keyed by name: test, read and save entries.
 */
package app.db.dao;

public interface KeyValueStore {
    boolean exists(String key);
    String load(String key);
    long save(String key, String value);
}

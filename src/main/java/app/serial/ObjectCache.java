/*
 * Key-value store that keeps serialized values and memoizes their decoded objects. Before
 * enableEncoding runs, it relies on BaseStore's entries. Afterwards, put and get use
 * encodedEntries, where each value is written at tag 0 with the store's encoding and passed
 * through ByteCodec. decodedCache serves both modes and is consulted before any decoding.
 */
package app.serial;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class ObjectCache extends BaseStore {

  /**
   * Null until enableEncoding runs; whether it is null selects the mode in put and get.
   */
  public HashMap<String, byte[]> encodedEntries = null;

  public HashMap<String, Object> decodedCache = new HashMap<>();

  /**
   * A single reader reused by every get; each decode re-wraps it with new bytes and resets the
   * encoding before reading.
   */
  public DataReader reader = new DataReader();

  @Override
  public <T> void put(String key, T value) {
    if (null != encodedEntries) {
      if (null == key) throw new IllegalArgumentException("put key can not is null");

      if (null == value) throw new IllegalArgumentException("put value can not is null");

      if (value instanceof Set) throw new IllegalArgumentException("can not support Set");

      DataWriter writer = new DataWriter();
      writer.setEncoding(encoding);
      writer.write(value, 0);
      byte[] bytes = ByteCodec.encode(writer.toByteArray());
      encodedEntries.put(key, bytes);
      // Drops any earlier decoded object so the next get decodes the new bytes.
      decodedCache.remove(key);
      return;
    }

    super.put(key, value);
  }

  public final <T> T get(String key, T defaultValue) throws CodecException {
    if (null != encodedEntries) {
      // An absent key returns null, not defaultValue; defaultValue only tells the reader what type
      // to build.
      if (!encodedEntries.containsKey(key)) return null;

      // first, get from the cache
      if (decodedCache.containsKey(key)) {
        T result = (T) decodedCache.get(key);
        return result;
      }

      // second, decode from bytes
      byte[] bytes = encodedEntries.get(key);
      try {
        reader.wrap(ByteCodec.decode(bytes));
        reader.setEncoding(encoding);
        T result = (T) reader.read(defaultValue, 0, true);
        // add to the cache
        if (null != result) {
          decodedCache.put(key, result);
        }

        return result;

      } catch (Exception ex) {
        throw new CodecException(ex);
      }
    }

    // otherwise, read from the entries of the base store
    if (!entries.containsKey(key)) return null;

    // first, get from the cache
    if (decodedCache.containsKey(key)) {
      T result = (T) decodedCache.get(key);
      return result;
    }

    // second, decode from the bytes of the first entry
    HashMap data = entries.get(key);

    // Only the first inner entry's bytes are decoded; if the inner map is empty, this empty array
    // is what the reader reads.
    byte[] bytes = new byte[0];
    for (Iterator<?> it = data.entrySet().iterator(); it.hasNext(); ) {
      Map.Entry entry = (Map.Entry) it.next();
      entry.getKey();
      bytes = (byte[]) entry.getValue();
      break;
    }

    try {
      reader.wrap(bytes);
      reader.setEncoding(encoding);
      T result = (T) reader.read(defaultValue, 0, true);
      decodedCache.put(key, result);
      return result;
    } catch (Exception ex) {
      throw new CodecException(ex);
    }
  }

  public void enableEncoding() {
    // Calling this again replaces the map, so values encoded earlier are no longer reachable
    // through it.
    encodedEntries = new HashMap<>();
  }
}

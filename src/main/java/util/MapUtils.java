package util;

import java.util.HashMap;
import java.util.Map;

/** Map factories; every map handed out is a new, mutable HashMap. */
public final class MapUtils {

    private MapUtils() {
    }

    public static <K, V> HashMap<K, V> newMap() {
        return new HashMap<>();
    }

    public static <K, V> HashMap<K, V> newHashMap(Map<? extends K, ? extends V> map) {
        return map == null ? new HashMap<>() : new HashMap<>(map);
    }
}

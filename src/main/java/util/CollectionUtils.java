package util;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;

/** Set factories; every set handed out is a new, mutable HashSet (null input gives an empty one). */
public final class CollectionUtils {

    private CollectionUtils() {
    }

    public static <T> HashSet<T> newSet() {
        return new HashSet<>();
    }

    public static <T> HashSet<T> toSet(Collection<? extends T> items) {
        return items == null ? new HashSet<>() : new HashSet<>(items);
    }

    @SafeVarargs
    public static <T> HashSet<T> asSet(T... items) {
        return items == null ? new HashSet<>() : new HashSet<>(Arrays.asList(items));
    }

    @SafeVarargs
    public static <T> HashSet<T> of(T... items) {
        return asSet(items);
    }

    /** The items of a that are not in b. */
    public static <T> HashSet<T> difference(Collection<? extends T> a, Collection<?> b) {
        HashSet<T> result = toSet(a);
        if (b != null) {
            result.removeAll(b);
        }
        return result;
    }
}

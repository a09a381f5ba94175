package util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

/**
 * List helpers (the smallest form that the automation engine needs; part-utils owns this class).
 */
public class ListUtils {
    public static <T> List<T> newList() {
        return new ArrayList<>();
    }

    @SafeVarargs
    public static <T> ArrayList<T> newArrayList(T... items) {
        return new ArrayList<>(Arrays.asList(items));
    }

    public static <T> LinkedList<T> newLinkedList() {
        return new LinkedList<>();
    }

    /** A new mutable list holding the items. */
    @SafeVarargs
    public static <T> List<T> listOf(T... items) {
        return new ArrayList<>(Arrays.asList(items));
    }

    /** A new empty list that callers may add to. */
    public static <T> List<T> emptyList() {
        return new ArrayList<>();
    }
}

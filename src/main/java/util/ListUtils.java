package util;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedList;

/**
 * List factories. Every list handed out is a new, mutable list (callers add to the lists that
 * emptyList and listOf return); a null array or collection gives an empty list.
 */
public final class ListUtils {

    private ListUtils() {
    }

    public static <T> ArrayList<T> newList() {
        return new ArrayList<>();
    }

    public static <T> ArrayList<T> newArrayList() {
        return new ArrayList<>();
    }

    @SafeVarargs
    public static <T> ArrayList<T> newArrayList(T... items) {
        return asList(items);
    }

    public static <T> ArrayList<T> newArrayList(Collection<? extends T> items) {
        return items == null ? new ArrayList<>() : new ArrayList<>(items);
    }

    public static <T> ArrayList<T> emptyList() {
        return new ArrayList<>();
    }

    public static <T> ArrayList<T> newEmptyList() {
        return new ArrayList<>();
    }

    @SafeVarargs
    public static <T> ArrayList<T> asList(T... items) {
        return items == null ? new ArrayList<>() : new ArrayList<>(Arrays.asList(items));
    }

    @SafeVarargs
    public static <T> ArrayList<T> listOf(T... items) {
        return asList(items);
    }

    @SafeVarargs
    public static <T> ArrayList<T> newListOf(T... items) {
        return asList(items);
    }

    @SafeVarargs
    public static <T> ArrayList<T> newListFrom(T... items) {
        return asList(items);
    }

    @SafeVarargs
    public static <T> ArrayList<T> asMutableList(T... items) {
        return asList(items);
    }

    @SafeVarargs
    public static <T> ArrayList<T> of(T... items) {
        return asList(items);
    }

    @SafeVarargs
    public static <T> ArrayList<T> fromArray(T... items) {
        return asList(items);
    }

    public static <T> ArrayList<T> empty() {
        return new ArrayList<>();
    }

    public static <T> LinkedList<T> copyOf(Collection<? extends T> items) {
        return newLinkedList(items);
    }

    public static <T> ArrayList<T> toList(T[] items) {
        return asList(items);
    }

    public static <T> LinkedList<T> newLinkedList() {
        return new LinkedList<>();
    }

    public static <T> LinkedList<T> newLinkedList(Collection<? extends T> items) {
        return items == null ? new LinkedList<>() : new LinkedList<>(items);
    }

    /**
     * Opens a schema (deep link) URI, in the given app when pkg is set. Throws when no activity
     * handles it, so callers report the failure.
     */
    public static void launchSchema(Context context, String schema, String pkg) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(schema));
        if (!TextUtils.isEmpty(pkg)) {
            intent.setPackage(pkg);
        }
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }
}

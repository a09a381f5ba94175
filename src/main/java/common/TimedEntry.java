package common;

/**
 * A key with two values: the start and end index where it was found, or (as first, second and
 * third) an app with the time it was seen and its flag.
 */
public class TimedEntry<K, S, E> {
    private final K key;
    private final S start;
    private final E end;

    public TimedEntry(K key, S start, E end) {
        this.key = key;
        this.start = start;
        this.end = end;
    }

    public K getKey() {
        return key;
    }

    public S getStart() {
        return start;
    }

    public E getEnd() {
        return end;
    }

    public K getFirst() {
        return key;
    }

    public S getSecond() {
        return start;
    }

    public E getThird() {
        return end;
    }
}

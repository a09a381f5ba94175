package common;

/** A key with the start and end index where it was found. */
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
}

package app.api;

/** One item of a list variate, e.g. a file of a file variate. */
public class VariateItem<T> {
    private final T value;

    public VariateItem(T value) {
        this.value = value;
    }

    public T getValue() {
        return value;
    }
}

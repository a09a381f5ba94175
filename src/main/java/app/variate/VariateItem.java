package app.variate;

/**
 * One item of a variate's value, e.g. a file or a bitmap of a file variate.
 */
public class VariateItem<T> {
    public T item;

    public VariateItem(T item) {
        this.item = item;
    }

    public T getItem() {
        return item;
    }

    public T getValue() {
        return item;
    }
}

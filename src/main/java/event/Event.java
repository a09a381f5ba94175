package event;

/**
 * A named message posted on the EventBus, with optional data. Subscribers tell messages apart by
 * the name (getType, getMessage and getAction all give it).
 */
public class Event<T> {
    private final String name;
    private final T data;

    public Event(String name) {
        this(name, null);
    }

    public Event(String name, T data) {
        this.name = name;
        this.data = data;
    }

    public String getType() {
        return name;
    }

    public String getMessage() {
        return name;
    }

    public String getAction() {
        return name;
    }

    public String getName() {
        return name;
    }

    public T getData() {
        return data;
    }
}

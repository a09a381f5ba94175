package app.event;

/**
 * A message posted on the event bus: its name (read as getType or getMessage) and an optional
 * payload.
 */
public class Event<T> {
    private final String type;
    private final T data;

    public Event(String type) {
        this(type, null);
    }

    public Event(String type, T data) {
        this.type = type;
        this.data = data;
    }

    public String getType() {
        return type;
    }

    public String getMessage() {
        return type;
    }

    public T getData() {
        return data;
    }
}

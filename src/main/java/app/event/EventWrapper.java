package app.event;

import app.payload.UnstructuredEvent;

/**
 * An event handed to a tracker pipeline, stamped with its id and the time it was made.
 */
public class EventWrapper {
    public final UnstructuredEvent event;
    public final String eventId = java.util.UUID.randomUUID().toString();
    public final long timestamp = System.currentTimeMillis();

    public EventWrapper(UnstructuredEvent event) {
        this.event = event;
    }
}

package app.event;

import app.payload.UnstructuredEvent;

import java.util.UUID;

/**
 * An event handed to a tracker pipeline, stamped with its id and the time it was made.
 */
public class EventWrapper {
    public final UnstructuredEvent event;
    public final String eventId = UUID.randomUUID().toString();
    public final long timestamp = System.currentTimeMillis();

    public EventWrapper(UnstructuredEvent event) {
        this.event = event;
    }
}

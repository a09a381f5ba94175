package app.emit;

/**
 * How many events a tracker's emitter sends in one request; Single sends each event alone.
 */
public enum BufferOption {
    Single
}

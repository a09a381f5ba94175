package app.network;

/**
 * The HTTP method a tracker sends its events with.
 */
public enum EmitMethod {
    GET,
    POST
}

package websocket;

/**
 * The order of the two constants fixes their ordinal() values.
 */
public enum HandshakeState {
    MATCHED, NOT_MATCHED
}

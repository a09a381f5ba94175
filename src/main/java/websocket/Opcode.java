package websocket;

/**
 * Ordinal values follow this order; reordering changes anything that relies on ordinal().
 */
public enum Opcode {
    CONTINUOUS,
    TEXT,
    BINARY,
    PING,
    PONG,
    CLOSING,
}

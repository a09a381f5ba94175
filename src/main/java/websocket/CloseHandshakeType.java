package websocket;

/**
 * Declaration order fixes ordinal() values, so add new constants at the end.
 */
public enum CloseHandshakeType {
    NONE, ONEWAY, TWOWAY
}

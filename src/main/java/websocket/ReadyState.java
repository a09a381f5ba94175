package websocket;

/**
 * Ordinals follow the listed lifecycle order, from NOT_YET_CONNECTED to CLOSED.
 */
public enum ReadyState {

    NOT_YET_CONNECTED, OPEN, CLOSING, CLOSED

}

package websocket;

/**
 * Declaration order fixes ordinal() values for CLIENT and SERVER.
 */
public enum Role {
    CLIENT, SERVER
}

package exceptions;

/** Unchecked, so it can leave a future's stage; it carries only a message. */
public class SyncException extends RuntimeException {
    public SyncException(String message) {
        super(message);
    }
}

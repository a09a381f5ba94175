package exception;

/**
 * A process (a market process or a sync step) that can't be fetched or run: its error code, when
 * there is one, and the message to show.
 */
public class ProcessException extends RuntimeException {
    public final int code;

    public ProcessException(String message) {
        this(0, message);
    }

    public ProcessException(int code, String message) {
        super(message);
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}

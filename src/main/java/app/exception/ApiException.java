package app.exception;

/**
 * A server answer that is not a success: its HTTP status and the message to show.
 */
public class ApiException extends Exception {
    public final int code;

    public ApiException(int code, String message) {
        super(message);
        this.code = code;
    }

    public int getCode() {
        return code;
    }

    public int getStatusCode() {
        return code;
    }
}

package exception;

/**
 * A failed HTTP answer whose body gives no message: its status and status line.
 */
public class NetworkException extends Exception {
    public final int code;

    public NetworkException(int code, String message) {
        super(message);
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}

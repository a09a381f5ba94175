package exception;

/**
 * A server answer that is not a success and carries its own message (the body's msg).
 */
public class ServerException extends Exception {
    public final int code;

    public ServerException(int code, String message) {
        super(message);
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}

package exception;

/** Unchecked, so it can leave a future's stage; it carries a message and, where given, a code. */
public class ProcessException extends RuntimeException {
    public int code;

    public ProcessException() {
        super();
    }

    public ProcessException(String message) {
        super(message);
    }

    public ProcessException(int code, String message) {
        super(message);
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}

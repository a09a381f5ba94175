package exception;

/** Unchecked, so it can leave a future's stage; it carries only a message. */
public class ProcessException extends RuntimeException {
    public ProcessException() {
        super();
    }

    public ProcessException(String message) {
        super(message);
    }
}

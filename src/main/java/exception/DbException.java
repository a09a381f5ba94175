package exception;

/** Unchecked, so it can leave a future's stage; it carries only a message. */
public class DbException extends RuntimeException {
    public DbException() {
        super();
    }

    public DbException(String message) {
        super(message);
    }
}

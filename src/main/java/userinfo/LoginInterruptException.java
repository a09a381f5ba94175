/*
 * Unchecked exception holding only a message, so callers need not declare it.
 */
package userinfo;

public class LoginInterruptException extends RuntimeException {
    public LoginInterruptException(String errorMsg) {
        super(errorMsg);
    }
}

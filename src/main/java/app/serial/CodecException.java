/*
 * Unchecked exception carrying either a message or a wrapped failure cause.
 */
package app.serial;

public class CodecException extends RuntimeException {
  public CodecException(String message) {
    super(message);
  }

  public CodecException(Exception cause) {
    super(cause);
  }
}

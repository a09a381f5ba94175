/*
 * Adds to Message2 a getter for the message's reason text.
 */
package http;

public interface ReasonAware extends Message2{
    String getReason();
}

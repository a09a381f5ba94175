/*
 * Adds to Message2 a getter for the message's resource string.
 */
package http;

public interface HasResource extends Message2 {
    String getResource();
}

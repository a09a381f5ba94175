/*
 * Extends Message2 with setting a header value by name.
 */
package http;

public interface MutableMessage extends Message2 {
    void setHeader(String key, String value);
}

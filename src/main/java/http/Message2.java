/*
 * Read-only view of a message: header names, header lookup and body bytes.
 */
package http;

import java.util.Iterator;

public interface Message2 {

    Iterator<String> headerNames();

    byte[] getBody();

    boolean hasHeader(String name);

    String getHeader(String name);
}

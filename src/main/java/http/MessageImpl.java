/*
 * Mutable message backed by a case-insensitive sorted header map and a raw body array; getHeader
 * returns an empty string for a missing name, so hasHeader is what tells an absent header apart.
 */
package http;

import java.util.Collections;
import java.util.Iterator;
import java.util.TreeMap;

public class MessageImpl implements MutableMessage {
    /**
     * Keys compare ignoring case, so setting Host and then host replaces the value but keeps the
     * first spelling.
     */
    public TreeMap<String, String> headers = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
    public byte[] body;

    @Override
    public Iterator<String> headerNames() {
        return Collections.unmodifiableSet(headers.keySet()).iterator();
    }

    @Override
    public void setHeader(String name, String value) {
        headers.put(name, value);
    }

    @Override
    public byte[] getBody() {
        return body;
    }

    @Override
    public boolean hasHeader(String name) {
        return headers.containsKey(name);
    }

    @Override
    public String getHeader(String name) {
        String s = headers.get(name);
        if (s == null) {
            return "";
        }
        return s;
    }
}

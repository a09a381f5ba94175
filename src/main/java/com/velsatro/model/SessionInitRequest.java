/*
 * Session request that adds an is_first flag, set through setFirst.
 */
package com.velsatro.model;

public class SessionInitRequest extends SessionRequest {

    private boolean is_first;

    public void setFirst(boolean first) {
        is_first = first;
    }
}

/*
 * Base request holding a session id and an int id, both write-only; the chat, reset and init
 * requests extend it.
 */
package com.velsatro.model;

public class SessionRequest {
    public void setSessionId(String sessionId) {
        this.session_id = sessionId;
    }

    private String session_id;

    public void setId(int id) {
        this.id = id;
    }

    private int id;
}

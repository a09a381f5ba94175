/*
 * Pairs an open EventSource with the server stream id it was opened with. SseRegistry keeps one
 * per conversation so a stop can cancel the stream and report the id.
 */
package app.chat.stream;

import java.io.Serializable;

import okhttp3.sse.EventSource;

public class SseEntry implements Serializable {
    public EventSource eventSource;
    public String sessionId; // uuid

    public EventSource getEventSource() {
        return eventSource;
    }

    public String getSessionId() {
        return sessionId;
    }

    public void setEventSource(EventSource eventSource) {
        this.eventSource = eventSource;
    }

    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }
}

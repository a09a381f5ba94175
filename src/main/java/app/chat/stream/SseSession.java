/*
 * Carries the arguments of one sendChatStream call and its EventSource from onOpen to the
 * main-thread handler, so a delayed 1010 message can cancel the stream, delete its rows and
 * resend. The fields are filled crossed: receiverId holds the prefix row id and messageId the
 * receiver row id, and handleMessage reads them back with the same crossing.
 */
package app.chat.stream;

import java.io.Serializable;

import okhttp3.sse.EventSource;

public class SseSession implements Serializable {
    public String sessionId;
    public EventSource eventSource;
    public long receiverId;
    public boolean temporary;
    public String requestUuid; // requestJson
    /**
     * Holds the selfUuid that sendChatStream receives, passed back to it on a resend.
     */
    public String content;
    public boolean hidden;
    public long messageId;

    public String getSessionId() {
        return sessionId;
    }

    public EventSource getEventSource() {
        return eventSource;
    }

    public long getReceiverId() {
        return receiverId;
    }

    public String getRequestUuid() {
        return requestUuid;
    }

    public String getContent() {
        return content;
    }

    public long getMessageId() {
        return messageId;
    }

    public boolean isTemporary() {
        return temporary;
    }

    public boolean isHidden() {
        return hidden;
    }

    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }

    public void setEventSource(EventSource eventSource) {
        this.eventSource = eventSource;
    }

    public void setReceiverId(long receiverId) {
        this.receiverId = receiverId;
    }

    public void setTemporary(boolean temporary) {
        this.temporary = temporary;
    }

    public void setRequestUuid(String requestUuid) {
        this.requestUuid = requestUuid;
    }


    public void setHidden(boolean hidden) {
        this.hidden = hidden;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public void setMessageId(long messageId) {
        this.messageId = messageId;
    }
}

/*
 * Serializable update about one chat message, posted on the event bus by ChatMessageManager. It
 * carries a message row id, its conversation id and a numeric type code, plus optional reply text,
 * an error text, the id it replies to and two flags. The constructors cover the status-only
 * events. The no-arg constructor with setters builds the fuller reply updates.
 */
package app.chat.stream;

import java.io.Serializable;

public class ChatMessageInfo implements Serializable {
    public String conversationId;
    public String reply;
    public long recordId;
    public boolean temporary;
    public boolean hidden;
    public String errorMessage;
    /**
     * Sender-chosen code; ChatMessageManager posts the values 0 through 6.
     */
    public int type;
    /**
     * Stays 0 unless set; the manager passes -1 where there is no earlier message it answers.
     */
    public long replyToId;
    /**
     * The manager fills this with the request uuid, not with prompt text.
     */
    public String prompt;

    public ChatMessageInfo() {
    }

    public ChatMessageInfo(long recordId, String conversationId, int type) {
        this.recordId = recordId;
        this.conversationId = conversationId;
        this.type = type;
    }

    public ChatMessageInfo(long recordId, long replyToId, String conversationId, int type) {
        this.recordId = recordId;
        this.replyToId = replyToId;
        this.conversationId = conversationId;
        this.type = type;
    }

    /**
     * Used for server errors, so the text of a non-200 stream response can reach the listener.
     */
    public ChatMessageInfo(long recordId, String conversationId, int type, String errorMessage) {
        this.recordId = recordId;
        this.conversationId = conversationId;
        this.type = type;
        this.errorMessage = errorMessage;
    }

    public String getConversationId() {
        return conversationId;
    }

    public String getReply() {
        return reply;
    }

    public long getRecordId() {
        return recordId;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public int getType() {
        return type;
    }

    public long getReplyToId() {
        return replyToId;
    }

    public void setConversationId(String conversationId) {
        this.conversationId = conversationId;
    }

    public void setReply(String reply) {
        this.reply = reply;
    }

    public void setRecordId(long recordId) {
        this.recordId = recordId;
    }

    public void setTemporary(boolean temporary) {
        this.temporary = temporary;
    }

    public void setType(int type) {
        this.type = type;
    }

    public void setHidden(boolean hidden) {
        this.hidden = hidden;
    }

    public void setReplyToId(long replyToId) {
        this.replyToId = replyToId;
    }

    public void setPrompt(String prompt) {
        this.prompt = prompt;
    }
}

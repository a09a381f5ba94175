package chatdata;

/**
 * One message of an AI chat as the chat screen and the stream handlers pass it on, read from a
 * row of im_chat_history (ChatRepository). role: 0 system, 1 user, 2 assistant. type is the
 * stream event type of app.chat.stream.ChatMessageInfo (0 pending, 1 chunk, 2 finished, 3-6 errors).
 */
public class ChatMessage {
    private long id;
    private String groupId;
    private String requestId;
    private int chatMode;
    private int role;
    private int type;
    private int sendState;
    private String content;
    private long timestamp;
    /** Screen state only: ticked in the chat screen's select mode; 5 marks the last message of a share. */
    private boolean selected;
    private int shareState;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getGroupId() {
        return groupId;
    }

    public void setGroupId(String groupId) {
        this.groupId = groupId;
    }

    public String getRequestId() {
        return requestId;
    }

    public void setRequestId(String requestId) {
        this.requestId = requestId;
    }

    public int getChatMode() {
        return chatMode;
    }

    public void setChatMode(int chatMode) {
        this.chatMode = chatMode;
    }

    public int getRole() {
        return role;
    }

    public void setRole(int role) {
        this.role = role;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public int getSendState() {
        return sendState;
    }

    public void setSendState(int sendState) {
        this.sendState = sendState;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public int getShareState() {
        return shareState;
    }

    public void setShareState(int shareState) {
        this.shareState = shareState;
    }
}

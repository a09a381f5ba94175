/*
 * Carries what the panel sends: the edited text, captured content, messages, a style and type, and
 * user info, all as strings. Its setters return void, so values are assigned one statement at a
 * time, and any field left unset stays null.
 */
package chat.model;

public class PanelSendData {
    private String editText;
    private String gatherContent;
    private String messages;
    /**
     * style and type repeat the pair that StyleAndTypeData holds, but here they are two loose
     * strings.
     */
    private String style;
    private String type;
    private String userInfo;

    public String getEditText() {
        return editText;
    }

    public String getGatherContent() {
        return gatherContent;
    }

    public String getMessages() {
        return messages;
    }

    public String getStyle() {
        return style;
    }

    public String getType() {
        return type;
    }

    public String getUserInfo() {
        return userInfo;
    }

    public void setEditText(String editText) {
        this.editText = editText;
    }

    public void setGatherContent(String gatherContent) {
        this.gatherContent = gatherContent;
    }

    public void setMessages(String messages) {
        this.messages = messages;
    }

    public void setStyle(String style) {
        this.style = style;
    }

    public void setType(String type) {
        this.type = type;
    }

    public void setUserInfo(String userInfo) {
        this.userInfo = userInfo;
    }
}

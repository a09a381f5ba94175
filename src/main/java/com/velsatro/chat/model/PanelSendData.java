/*
 * Plain mutable holder for what a panel sends: the edit-box text, a type and style pair, user
 * info, messages and gathered content. All are strings that stay null until set, and setters
 * return nothing, so values are assigned one statement at a time.
 */
package com.velsatro.chat.model;

public class PanelSendData {
    private String editText;
    private String type;
    private String style;
    private String userInfo;
    private String messages;
    private String gatherContent;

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

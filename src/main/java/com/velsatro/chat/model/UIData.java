/*
 * Mutable snapshot of a chat screen: the app package, contact, app version, current input text,
 * page, whether the chat is a group, and its message list. Every setter returns this, so a
 * snapshot can be built in one chained expression; fields left unset stay null or false.
 */
package com.velsatro.chat.model;

import java.util.List;

public class UIData {
    private String packageName;     // 包名
    private String contactName;     // 联系人
    private String appVersion;      // 应用版本
    private String inputText;

    private String page;
    private boolean isGroup;
    private List<MessageData> messages;

    public UIData() {

    }

    public String getAppVersion() {
        return appVersion;
    }

    public UIData setAppVersion(String appVersion) {
        this.appVersion = appVersion;
        return this;
    }

    public String getContactName() {
        return contactName;
    }

    public UIData setContactName(String contactName) {
        this.contactName = contactName;
        return this;
    }

    public boolean isGroup() {
        return isGroup;
    }

    public UIData setGroup(boolean group) {
        isGroup = group;
        return this;
    }

    public String getInputText() {
        return inputText;
    }

    public UIData setInputText(String inputText) {
        this.inputText = inputText;
        return this;
    }

    public List<MessageData> getMessages() {
        return messages;
    }

    /**
     * Keeps the caller's list reference, so later changes to that list show through getMessages().
     */
    public UIData setMessages(List<MessageData> messages) {
        this.messages = messages;
        return this;
    }

    public String getPackageName() {
        return packageName;
    }

    public UIData setPackageName(String packageName) {
        this.packageName = packageName;
        return this;
    }

    public String getPage() {
        return page;
    }

    public UIData setPage(String page) {
        this.page = page;
        return this;
    }
}

/*
 * Snapshot of a chat screen: the app version and package, the contact name, the page, the current
 * input text, whether the chat is a group, and the messages read from it. Setters return this, so
 * a snapshot can be built in one chain and handed to GatherData.setUiData.
 */
package chat.model;

import java.util.List;

public class UIData {
    private String appVersion;
    private String contactName;
    private String inputText;
    private boolean isGroup;
    private List<MessageData> messages;
    private String packageName;
    private String page;

    public String getAppVersion() {
        return appVersion;
    }

    public String getContactName() {
        return contactName;
    }

    public String getInputText() {
        return inputText;
    }

    public List<MessageData> getMessages() {
        return messages;
    }

    public String getPackageName() {
        return packageName;
    }

    public String getPage() {
        return page;
    }

    public boolean isGroup() {
        return isGroup;
    }

    public UIData setAppVersion(String appVersion) {
        this.appVersion = appVersion;
        return this;
    }

    public UIData setContactName(String contactName) {
        this.contactName = contactName;
        return this;
    }

    /**
     * A new snapshot counts as not a group until this is called, because the boolean starts false.
     */
    public UIData setGroup(boolean group) {
        isGroup = group;
        return this;
    }

    public UIData setInputText(String inputText) {
        this.inputText = inputText;
        return this;
    }

    /**
     * Keeps the caller's list itself, so messages added to that list later also appear here.
     */
    public UIData setMessages(List<MessageData> messages) {
        this.messages = messages;
        return this;
    }

    public UIData setPackageName(String packageName) {
        this.packageName = packageName;
        return this;
    }

    public UIData setPage(String page) {
        this.page = page;
        return this;
    }
}

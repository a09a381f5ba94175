/*
 * Mutable record of one chat message: source, type, timing, several content parts, an isSelf flag
 * and an int taken from a node hash. Most setters return this for chaining. setContentNickName and
 * setContentText return nothing, so a chain has to stop before them or call them as separate
 * statements.
 */
package com.velsatro.chat.model;

public class MessageData {
    private String source;
    private String content;
    private String msgType;
    private String contentTitle;
    private String contentSize;
    private String contentSource;
    private String contentNickName;
    private String contentText;
    private String contentValue;
    private String contentDescription;
    private String time;
    /**
     * Read through isSelf() and written through setSelf(boolean); it defaults to false, so a
     * message reads as not self-sent until marked.
     */
    private boolean isSelf;
    /**
     * Stored as a plain int with no link kept to the node it came from. Equal values do not prove
     * two messages came from the same node, because different objects may share a hash code.
     */
    private int nodeHashCode;

    public String getContent() {
        return content;
    }

    public String getContentDescription() {
        return contentDescription;
    }

    public String getContentNickName() {
        return contentNickName;
    }

    public String getContentSize() {
        return contentSize;
    }

    public String getContentSource() {
        return contentSource;
    }

    public String getContentText() {
        return contentText;
    }

    public String getContentTitle() {
        return contentTitle;
    }

    public String getContentValue() {
        return contentValue;
    }

    public String getMsgType() {
        return msgType;
    }

    public int getNodeHashCode() {
        return nodeHashCode;
    }

    public String getSource() {
        return source;
    }

    public String getTime() {
        return time;
    }

    public boolean isSelf() {
        return isSelf;
    }

    public MessageData setContent(String content) {
        this.content = content;
        return this;
    }

    public MessageData setContentDescription(String contentDescription) {
        this.contentDescription = contentDescription;
        return this;
    }

    /**
     * Returns void, unlike most setters here, so it cannot be placed inside a setter chain.
     */
    public void setContentNickName(String contentNickName) {
        this.contentNickName = contentNickName;
    }

    public MessageData setContentSize(String contentSize) {
        this.contentSize = contentSize;
        return this;
    }

    public MessageData setContentSource(String contentSource) {
        this.contentSource = contentSource;
        return this;
    }

    /**
     * Also returns void, so, as with setContentNickName, any chain must end before this call.
     */
    public void setContentText(String contentText) {
        this.contentText = contentText;
    }

    public MessageData setContentTitle(String contentTitle) {
        this.contentTitle = contentTitle;
        return this;
    }

    public MessageData setContentValue(String contentValue) {
        this.contentValue = contentValue;
        return this;
    }

    public MessageData setMsgType(String msgType) {
        this.msgType = msgType;
        return this;
    }

    public MessageData setNodeHashCode(int nodeHashCode) {
        this.nodeHashCode = nodeHashCode;
        return this;
    }

    public MessageData setSelf(boolean self) {
        isSelf = self;
        return this;
    }

    public MessageData setSource(String source) {
        this.source = source;
        return this;
    }

    public MessageData setTime(String time) {
        this.time = time;
        return this;
    }
}

/*
 * Mutable holder for a received topic result: a content string plus two int codes, mode and
 * errorType, which stay null or 0 until set. Each setter returns this so calls can be chained, and
 * toString prints all three fields for logging.
 */
package com.velsatro.chat.model;

/**
 * topic主题，接收数据模型
 */

public class TopicReceiveData {
    private String content;
    private int mode;
    private int errorType;

    public TopicReceiveData() {

    }

    public String getContent() {
        return content;
    }

    public TopicReceiveData setContent(String content) {
        this.content = content;
        return this;
    }

    public int getMode() {
        return mode;
    }

    public TopicReceiveData setMode(int mode) {
        this.mode = mode;
        return this;
    }

    public int getErrorType() {
        return errorType;
    }

    public TopicReceiveData setErrorType(int errorType) {
        this.errorType = errorType;
        return this;
    }

    @Override
    public String toString() {
        return "TopicReceiveData{" +
                "content='" + content + '\'' +
                ", mode=" + mode +
                ", errorType=" + errorType +
                '}';
    }
}

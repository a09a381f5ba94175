/*
 * Pairs a type string with a SuggestContentBean payload. Both stay null until set, so callers must
 * check content before reading its tabs or defaultRequests.
 */
package com.velsatro.chat.model;

public class SuggestResult {
    private String type;
    private SuggestContentBean content;

    public SuggestContentBean getContent() {
        return content;
    }

    public String getType() {
        return type;
    }

    public void setContent(SuggestContentBean content) {
        this.content = content;
    }

    public void setType(String type) {
        this.type = type;
    }
}

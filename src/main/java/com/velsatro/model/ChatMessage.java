/*
 * Chat message with an id, display text, real_text and a package-private type; only the two texts
 * are readable.
 */
package com.velsatro.model;

public class ChatMessage {
    private long id;
    private String text;
    private String real_text;
    int type;

    public String getRealText() {
        return real_text;
    }

    public String getText() {
        return text;
    }
}

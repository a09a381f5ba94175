/*
 * Holds a code and a text; only the text is readable.
 */
package com.velsatro.model;

public class TextResult {
    private int code;
    private String text;

    public String getText() {
        return text;
    }
}

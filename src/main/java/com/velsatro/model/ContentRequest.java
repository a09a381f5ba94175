/*
 * Request body carrying a single content string, which can be set but not read.
 */
package com.velsatro.model;

public class ContentRequest {
    private String content;

    public void setContent(String content) {
        this.content = content;
    }
}

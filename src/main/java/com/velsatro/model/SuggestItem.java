/*
 * Wraps suggestion content together with a type string; only the content has a getter.
 */
package com.velsatro.model;

public class SuggestItem {
    private SuggestContentBean content;
    private String type;

    public SuggestContentBean getContent() {
        return this.content;
    }
}

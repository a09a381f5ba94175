/*
 * Plain mutable holder for one chat-tools entry: a label name, a suggestion count for that label
 * and a tab name, each read and written through its own getter and setter.
 */
package com.velsatro.chat.model;

public class ChatToolsExtendEntryData {

    private String label_name;
    /**
     * Primitive int, so it reads 0 until a setter assigns it, with no separate "unset" state.
     */
    private int label_suggest_count;
    private String tab_name;

    public String getLabel_name() {
        return label_name;
    }

    public int getLabel_suggest_count() {
        return label_suggest_count;
    }

    public String getTab_name() {
        return tab_name;
    }

    public void setLabel_name(String label_name) {
        this.label_name = label_name;
    }

    public void setLabel_suggest_count(int label_suggest_count) {
        this.label_suggest_count = label_suggest_count;
    }

    public void setTab_name(String tab_name) {
        this.tab_name = tab_name;
    }
}

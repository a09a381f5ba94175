/*
 * Read-only pair of an act name and its prompt text, with getters only.
 */
package com.velsatro.model;

public class ActPrompt {
    private String act;
    private String prompt;

    public String getAct() {
        return act;
    }

    public String getPrompt() {
        return prompt;
    }
}

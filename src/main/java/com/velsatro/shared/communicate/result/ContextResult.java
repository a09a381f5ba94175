/*
 * Result whose key is a context name; getContext and setContext only read and write the key held
 * by Result, optionally with a timestamp.
 */
package com.velsatro.shared.communicate.result;

public class ContextResult extends Result {
    public ContextResult(String context) {
        super(context);
    }

    public ContextResult(String context, String timestamp) {
        super(context, timestamp);
    }

    public String getContext() {
        return super.getKey();
    }

    public void setContext(String context) {
        super.setKey(context);
    }
}

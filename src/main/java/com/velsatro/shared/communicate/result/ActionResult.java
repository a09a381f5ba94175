/*
 * Result whose key is an action name; getAction and setAction only read and write the key held by
 * Result, optionally with a timestamp.
 */
package com.velsatro.shared.communicate.result;

public class ActionResult extends Result {
    public ActionResult(String action) {
        super(action);
    }

    public ActionResult(String action, String timestamp) {
        super(action, timestamp);
    }

    public String getAction() { return super.getKey(); }

    public void setAction(String action) { super.setKey(action); }
}

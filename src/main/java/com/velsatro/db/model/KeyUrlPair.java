/*
 * Holds a key and a URL that are exposed through getters only.
 */
package com.velsatro.db.model;

public class KeyUrlPair {
    private String key;
    private String url;

    public String getKey() {
        return key;
    }

    public String getUrl() {
        return url;
    }


}

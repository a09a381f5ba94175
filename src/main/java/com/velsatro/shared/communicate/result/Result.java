package com.velsatro.shared.communicate.result;

/**
 * A recognised action or context: its name (the key) and when it was recognised.
 */
public class Result {
    private String key;
    private String timestamp;

    public Result(String key) {
        this(key, String.valueOf(System.currentTimeMillis()));
    }

    public Result(String key, String timestamp) {
        this.key = key;
        this.timestamp = timestamp;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getTimestamp() {
        return timestamp;
    }
}

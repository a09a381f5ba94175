package com.velsatro.model;

import java.util.List;

/**
 * A list answer of the assistant paths: code, msg and the items in data.
 */
public class BasListResult<T> {
    private int code;
    private String msg;
    private List<T> data;

    public int getCode() {
        return code;
    }

    public String getMsg() {
        return msg;
    }

    public List<T> getData() {
        return data;
    }
}

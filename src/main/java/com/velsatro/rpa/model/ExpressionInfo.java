package com.velsatro.rpa.model;

import com.google.gson.annotations.Expose;

/** One part of an expression: type 1 is literal text, type 2 the key string of a variate. */
public class ExpressionInfo {
    @Expose
    private int type;
    @Expose
    private String data;

    public ExpressionInfo() {
    }

    public ExpressionInfo(int type, String data) {
        this.type = type;
        this.data = data;
    }

    public int getType() {
        return type;
    }

    public String getData() {
        return data;
    }
}

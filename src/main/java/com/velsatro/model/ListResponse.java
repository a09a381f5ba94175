/*
 * Generic list reply with a code, message, count and items; getTotal and getNum both return num,
 * and getData and getResult both return result.
 */
package com.velsatro.model;

import java.util.List;

public class ListResponse<T> {
    private int code;
    private String msg;
    private int num;
    private List<T> result;

    public int getNum() {
        return this.num;
    }

    public List<T> getResult() {
        return this.result;
    }

    public int getTotal() {
        return this.num;
    }

    public List<T> getData() {
        return this.result;
    }
}

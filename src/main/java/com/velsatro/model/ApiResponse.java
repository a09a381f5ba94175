/*
 * Generic response envelope holding a numeric code, a message and a data payload of type T, each
 * read through a getter.
 */
package com.velsatro.model;

public class ApiResponse<T> {
    private int code;
    private String msg;
    private T data;

    public int getCode() {
        return code;
    }

    public T getData() {
        return data;
    }

    public String getMsg() {
        return msg;
    }
}

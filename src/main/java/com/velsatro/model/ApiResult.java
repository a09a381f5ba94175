/*
 * Result holder with a code, a message and a uuid; the code can be set but has no getter, while
 * msg and uuid can be both set and read.
 */
package com.velsatro.model;

public class ApiResult {
    private int code;
    private String msg;
    private String uuid;

    public String getMsg() {
        return msg;
    }

    public String getUuid() {
        return uuid;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }
}

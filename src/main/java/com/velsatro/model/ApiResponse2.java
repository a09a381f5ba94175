/*
 * Holds an API reply: a code, two message fields, phone, uuid, wechat, checkno, a token and a
 * DisplayCodeInfoBuilder payload, all readable only through getters.
 */
package com.velsatro.model;

import android.text.TextUtils;

import androidx.annotation.NonNull;

public class ApiResponse2 {
    String checkno;
    int code;
    DisplayCodeInfoBuilder data;
    String message;
    String msg;
    String phone;

    String uuid;
    String wechat;
    String token;

    public String getToken() {
        return this.token;
    }

    public String getCheckno() {
        return this.checkno;
    }

    public int getCode() {
        return this.code;
    }

    /**
     * Prefers msg and falls back to message when msg is null or empty.
     */
    public String getDisplayMessage() {
        return TextUtils.isEmpty(this.msg) ? this.message : this.msg;
    }

    public String getPhone() {
        return this.phone;
    }

    public String getUuid() {
        return this.uuid;
    }

    public String getWechat() {
        return this.wechat;
    }

    @Override
    @NonNull
    public String toString() {
        // Leaves out phone, token and data.
        return String.format("code=%d\nmsg=%s\nmessage=%s\nuuid=%s\nwechat=%s\ncheckno=%s\n", this.code, this.msg, this.message, this.uuid, this.wechat, this.checkno);
    }
}

/*
 * User profile with identity, contact, status, gender and registration fields, mostly read-only;
 * only the phone can be changed here.
 */
package com.velsatro.model;

import androidx.annotation.NonNull;

public class UserInfo {
    private long id;
    private String login_id;
    private String name;
    private String phone;
    private String email;
    private long status;
    private long time;
    private String info;
    private long perms;
    private int sex;
    private long reg_time;
    private String org_id;
    private String portrait_md5;
    private String uid;
    private String wechat;

    /**
     * Gender codes for the sex field; because sex is a plain int, other values can still occur.
     */
    public static final int GENDER_MALE = 1;
    public static final int GENDER_FEMALE = 2;

    public long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getPhone() {
        return phone;
    }

    public String getPortraitMd5() {
        return portrait_md5;
    }

    public long getRegTime() {
        return reg_time;
    }

    public int getSex() {
        return sex;
    }

    public long getTime() {
        return time;
    }

    public String getUid() {
        return uid;
    }

    public String getWechat() {
        return wechat;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    @NonNull
    @Override
    public String toString() {
        // Prints ten fields as name=value pairs, one per line with a trailing newline, leaving out
        // reg_time, org_id, portrait_md5, uid and wechat. With id 5 and a null name, the output
        // starts "id=5" and contains "name=null".
        return String.format("id=%d\nlogin_id=%s\nname=%s\nphone=%s\nemail=%s\nstatus=%d\ntime=%d\ninfo=%s\nperms=%d\nsex=%d\n", id, login_id, name, phone, email, status, time, info, perms, sex);
    }
}

/*
 * Public-field record of a skill tied to an app: activity, keywords, info, status, type, version
 * and time.
 */
package com.velsatro.model;

public class SkillRecord {
    public String activity;

    public long app_id;

    public String app_name;

    public long id;

    public String info;

    public String keywords;

    public int status;

    public long time;

    public int type;

    public String ver;
}

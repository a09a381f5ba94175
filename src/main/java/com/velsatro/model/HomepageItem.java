/*
 * Public-field homepage entry with its list of HomepageRule, status, type, time, app id, version,
 * data, activity and app name.
 */
package com.velsatro.model;

import java.util.List;

public class HomepageItem {
    public int id;
    public List<HomepageRule> rules;
    public int status;
    public int type;
    public long time;
    public int app_id;
    public String ver;
    public String data;
    public String activity;
    public String app_name;
}

/*
 * Public-field record of one run: app id and name, activity, entry and exit paths, depth, wait
 * time, status, type, version, info and time.
 */
package com.velsatro.model;

public class RunRecord {
    public String activity;

    public long app_id;

    public String app_name;

    public int depth;

    public String entrypath;

    public String exitpath;

    public long id;

    public String info;

    public int status;

    public long time;

    public int type;

    public String ver;

    public int waittime;
}

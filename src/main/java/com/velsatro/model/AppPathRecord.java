/*
 * Public-field record with an id, type, time, app_id, version, entry and exit paths, status and
 * app name.
 */
package com.velsatro.model;

public class AppPathRecord {
    public long id;
    public int type;
    public long time;
    public long app_id;
    public String ver;
    public String entrypath;
    public int status;
    public String exitpath;
    public String app_name;
}

/*
 * Read-only app description with an id, a name and info text; app_id has no getter.
 */
package com.velsatro.model;

public class AppInfo {
    private int app_id;
    private String app_info;
    private String app_name;

    public String getAppInfo() {
        return app_info;
    }

    public String getAppName() {
        return app_name;
    }
}

/*
 * Read-only group of apps: a list of AppInfo plus id, name, info, priority, status and defaults,
 * each exposed through a camel-case getter over its snake-case field.
 */
package com.velsatro.model;

import java.util.List;

public class AppGroup {
    private List<AppInfo> app_list;
    private int defaults;
    private int id;
    private String info;
    private String name;
    private int priority;
    private int status;

    /**
     * Returns the stored list itself, which may be null because no default list is created.
     */
    public List<AppInfo> getAppList() {
        return app_list;
    }

    public int getDefaults() {
        return defaults;
    }

    public int getId() {
        return id;
    }

    public String getInfo() {
        return info;
    }

    public String getName() {
        return name;
    }

    public int getPriority() {
        return priority;
    }

    public int getStatus() {
        return status;
    }
}

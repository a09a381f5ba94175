/*
 * Pairs a package name with a list of AppItem entries; both are read-only, and the list is
 * returned as stored.
 */
package com.velsatro.model;

import java.util.List;

public class AppInfoHolder {
    private List<AppItem> appInfoList;
    private String packageName;

    public String getPackageName() {
        return packageName;
    }

    public List<AppItem> getAppInfoList() {
        return appInfoList;
    }
}

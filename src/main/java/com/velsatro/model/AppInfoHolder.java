package com.velsatro.model;

import java.util.List;

/**
 * Returns the list as held, which may be null.
 */
public class AppInfoHolder {
    private List<AppItem> appInfoList;

    public List<AppItem> getAppInfoList() {
        return appInfoList;
    }
}

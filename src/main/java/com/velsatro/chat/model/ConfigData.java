/*
 * Mutable configuration holder. It groups a list of default style/type request pairs
 * (StyleAndTypeData), a list of tab definitions (TabsData), two integer settings and an
 * auto-gather switch. Lists stay null, ints 0 and the flag false until a setter runs, so callers
 * must handle null lists. The setters store the given list object itself, so later changes to that
 * list show through the getters.
 */
package com.velsatro.chat.model;

import java.util.List;

public class ConfigData {
    private List<StyleAndTypeData> defaultRequests;
    private int retryTime;
    private int sendCountInTime;
    private List<TabsData> tabs;
    private boolean autoGatherEnable;

    public List<StyleAndTypeData> getDefaultRequests() {
        return defaultRequests;
    }

    public int getRetryTime() {
        return retryTime;
    }

    public int getSendCountInTime() {
        return sendCountInTime;
    }

    public List<TabsData> getTabs() {
        return tabs;
    }

    public boolean isAutoGatherEnable() {
        return autoGatherEnable;
    }

    public void setAutoGatherEnable(boolean autoGatherEnable) {
        this.autoGatherEnable = autoGatherEnable;
    }

    public void setDefaultRequests(List<StyleAndTypeData> defaultRequests) {
        this.defaultRequests = defaultRequests;
    }

    public void setRetryTime(int retryTime) {
        this.retryTime = retryTime;
    }

    public void setSendCountInTime(int sendCountInTime) {
        this.sendCountInTime = sendCountInTime;
    }

    public void setTabs(List<TabsData> tabs) {
        this.tabs = tabs;
    }

    /**
     * Prints only retryTime, tabs and defaultRequests, so sendCountInTime and autoGatherEnable
     * never appear in a logged instance. Each list is rendered through its element's own toString,
     * which StyleAndTypeData and TabsData define.
     */
    @Override
    public String toString() {
        return "ConfigData{" +
                "retryTime=" + retryTime +
                ", tabs=" + tabs +
                ", defaultRequests=" + defaultRequests +
                '}';
    }
}

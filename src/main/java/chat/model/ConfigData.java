/*
 * Top-level configuration bean holding an auto-gather flag, two int counters, a list of default
 * style and type requests and a list of tab definitions. Its void setters store each list
 * reference as given rather than copying it, so later changes to the caller's list show up here.
 */
package chat.model;

import java.util.List;

public class ConfigData {
    private boolean autoGatherEnable;
    /**
     * Holds StyleAndTypeData pairs, the same element type that VpPanelData keeps in its styles
     * list.
     */
    private List<StyleAndTypeData> defaultRequests;
    private int retryTime;
    private int sendCountInTime;
    private List<TabsData> tabs;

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

    @Override
    public String toString() {
        return "ConfigData{" +
                "retryTime=" + retryTime +
                ", tabs=" + tabs +
                ", defaultRequests=" + defaultRequests +
                '}';
    }
}

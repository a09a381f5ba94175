/*
 * One group of configuration buttons: a group index, a group name and the list of
 * QuickAdapter.ListItemModel items to show for that group. Values are plain fields, and the setter
 * keeps the given list object itself.
 */
package com.velsatro.chat.model;

import com.velsatro.base.QuickAdapter;

import java.util.List;

public class SuggestConfigListData {
    /**
     * Primitive int, so a group whose index was never set reads as 0, the same as a real first
     * group.
     */
    private int configGroupIndex;
    private String configGroupName;
    private List<QuickAdapter.ListItemModel> configButtons;

    public List<QuickAdapter.ListItemModel> getConfigButtons() {
        return configButtons;
    }

    public int getConfigGroupIndex() {
        return configGroupIndex;
    }

    public String getConfigGroupName() {
        return configGroupName;
    }

    public void setConfigButtons(List<QuickAdapter.ListItemModel> configButtons) {
        this.configButtons = configButtons;
    }

    public void setConfigGroupIndex(int configGroupIndex) {
        this.configGroupIndex = configGroupIndex;
    }

    public void setConfigGroupName(String configGroupName) {
        this.configGroupName = configGroupName;
    }
}

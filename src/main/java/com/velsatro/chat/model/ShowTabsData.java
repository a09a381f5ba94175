/*
 * Holds one tab as shown in the UI, a name plus a selected flag that is false until
 * setSelect(true) is called.
 */
package com.velsatro.chat.model;

public class ShowTabsData {
    private String tabName;
    private boolean isSelect;

    public String getTabName() {
        return tabName;
    }

    public boolean isSelect() {
        return isSelect;
    }

    public void setSelect(boolean select) {
        isSelect = select;
    }

    public void setTabName(String tabName) {
        this.tabName = tabName;
    }
}

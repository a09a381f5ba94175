/*
 * Pairs a tab name with whether that tab is selected. A new instance starts unselected because the
 * boolean defaults to false.
 */
package chat.model;

public class ShowTabsData {
    private boolean isSelect;
    private String tabName;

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

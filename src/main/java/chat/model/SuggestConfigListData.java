/*
 * Groups a list of QuickAdapter.ListItemModel buttons under a group name and an integer group
 * index.
 */
package chat.model;

import com.velsatro.QuickAdapter;

import java.util.List;

public class SuggestConfigListData {
    private List<QuickAdapter.ListItemModel> configButtons;
    private int configGroupIndex;
    private String configGroupName;

    public List<QuickAdapter.ListItemModel> getConfigButtons() {
        return configButtons;
    }

    public int getConfigGroupIndex() {
        return configGroupIndex;
    }

    public String getConfigGroupName() {
        return configGroupName;
    }

    /**
     * Stores the list reference as passed, so adding to or removing from the caller's list later
     * changes what getConfigButtons returns.
     */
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

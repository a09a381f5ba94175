/*
 * Used with Map.forEach to set every visited key in the activity's selectedStates to false,
 * clearing the report reason selection.
 */
package pcg.talkbackplus.shortcut.market;

import java.util.function.BiConsumer;

public class ResetSelectionConsumer implements BiConsumer<Integer, Boolean> {
    private final MarketReportActivity activity;

    public ResetSelectionConsumer(MarketReportActivity activity) {
        this.activity = activity;
    }

    @Override
    public void accept(Integer key, Boolean value) {
        activity.selectedStates.put(key, false);
    }
}

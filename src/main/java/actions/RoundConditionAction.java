package actions;

import com.velsatro.rpa.model.GNode;
import com.velsatro.rpa.model.ShortcutPageRecord;
import com.tencent.mm.opensdk.utils.Log;

import app.accessibility2.AccessibilityHost;

import app.automation.AccessibilityWaiter;

import app.variate.expr.VariateExpressionAction;

import util.ListUtils;

import java.util.List;

/**
 * A loop condition: type 0 counts rounds, type 1 combines sub-conditions with AND or OR.
 */
public class RoundConditionAction extends AutomationTask{
    public RoundConditionAction(ShortcutPageRecord pageRecord, AccessibilityHost service, AccessibilityWaiter waiter, GNode node) {
        super(pageRecord, service, waiter, node);
    }
    @Override
    public boolean isReady() {
        switch (getPageRecord().getRoundType()) {
            case ShortcutPageRecord.ROUND_NUMBER:
                int pageIndex = -1;
                if (getScreenInfo() != null) {
                    pageIndex = getScreenInfo().getCurrentPageIndex();
                }
                // A missing screen info or a negative round index stops the loop.
                if (pageIndex < 0) {
                    return false;
                }
                return pageIndex < getPageRecord().getRoundCount();
            case ShortcutPageRecord.ROUND_CONDITION:
                List<ShortcutPageRecord> shortcutPageRecordList = getPageRecord().getShortcutPageRecordList();
                // With no sub-conditions the result is true; otherwise the starting value is
                // replaced by the first check.
                boolean result = shortcutPageRecordList.size() == 0 || getPageRecord().isRoundAnd();
                for (int i = 0; i < shortcutPageRecordList.size(); i++) {
                    if (getPageRecord().isRoundAnd()){
                        // AND stops at the first false and OR stops at the first true, so later
                        // sub-conditions are not evaluated.
                        result = checkCondition(shortcutPageRecordList.get(i));
                        if (!result) {
                            break;
                        }
                    } else {
                        result = checkCondition(shortcutPageRecordList.get(i));
                        if (result) {
                            break;
                        }
                    }
                }
                Log.i("YYY" ,"result=" + result);
                return result;
        }
        return true;
    }
    /**
     * Unknown condition types count as met.
     */
    public final boolean checkCondition(ShortcutPageRecord pageRecord) {
        switch (pageRecord.getConditionType()) {
            case ShortcutPageRecord.ROUND_CONDITION_NODE :
                return checkSelectorCondition(pageRecord);
            case ShortcutPageRecord.ROUND_CONDITION_COLOR :
                return checkColorCondition(pageRecord);
            case ShortcutPageRecord.ROUND_CONDITION_PIC :
                return checkImageCondition(pageRecord);
            case ShortcutPageRecord.ROUND_CONDITION_COMPARE_VARIATE :
                return checkExpressionCondition(pageRecord);
        }
        return true;
    }
    /**
     * Ensures the first graph node exists and has action 5, which makes click actions only check
     * and not tap.
     */
    public final void prepareConditionRecord(ShortcutPageRecord pageRecord) {
        if (pageRecord.getGraph() == null) {
            // Mutates the given record; if emptyList returns an immutable list, the add below
            // would throw.
            pageRecord.setGraph(ListUtils.<GNode>emptyList());
        }
        if (pageRecord.getGraph().size() == 0) {
            pageRecord.getGraph().add(new GNode());
        }
        pageRecord.getGraph().get(0).setAction(ShortcutPageRecord.ACTION_FIND);
    }
    public final boolean checkSelectorCondition(ShortcutPageRecord pageRecord) {
        prepareConditionRecord(pageRecord);
        SelectorClickAction action = new SelectorClickAction(pageRecord, getEnvironment(), getController(), getNode());
        action.setRunning(true);
        action.setTaskListener(listener);
        action.setRuntime(getRuntime());
        return action.isReady();
    }
    public final boolean checkColorCondition(ShortcutPageRecord pageRecord) {
        prepareConditionRecord(pageRecord);
        ColorClickStep action = new ColorClickStep(pageRecord, getEnvironment(), getController(), getNode());
        action.setRunning(true);
        action.setTaskListener(listener);
        action.setRuntime(getRuntime());
        return action.isReady();
    }
    public final boolean checkImageCondition(ShortcutPageRecord pageRecord) {
        prepareConditionRecord(pageRecord);
        ImageMatchAction action = new ImageMatchAction(pageRecord, getEnvironment(), getController(), getNode());
        action.setRunning(true);
        action.setTaskListener(listener);
        action.setRuntime(getRuntime());
        return action.isReady();
    }
    public final boolean checkExpressionCondition(ShortcutPageRecord pageRecord) {
        // Expression checks skip prepareConditionRecord because they do not tap.
        VariateExpressionAction action = new VariateExpressionAction(pageRecord, getEnvironment(), getController(), getNode());
        action.setRunning(true);
        action.setTaskListener(listener);
        action.setRuntime(getRuntime());
        return action.isReady();
    }
}

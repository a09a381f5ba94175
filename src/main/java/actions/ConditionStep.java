package actions;

import com.velsatro.rpa.model.GNode;
import com.velsatro.rpa.model.ShortcutPageRecord;

import app.accessibility2.AccessibilityHost;
import app.automation.AccessibilityWaiter;

/** A condition step (action 17): holds when the record's own condition holds. */
public class ConditionStep extends RoundConditionAction {
    public ConditionStep(ShortcutPageRecord pageRecord, AccessibilityHost service, AccessibilityWaiter waiter, GNode node) {
        super(pageRecord, service, waiter, node);
    }

    @Override
    public boolean isReady() {
        return checkCondition(getPageRecord());
    }
}

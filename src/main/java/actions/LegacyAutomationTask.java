/*
 * Subclasses AutomationTask so the task always reports itself ready. The page record,
 * accessibility host, waiter and node go straight to the parent constructor.
 */
package actions;

import com.velsatro.rpa.model.GNode;
import com.velsatro.rpa.model.ShortcutPageRecord;

import app.accessibility2.AccessibilityHost;
import app.automation.AccessibilityWaiter;

@Deprecated()
public class LegacyAutomationTask extends AutomationTask {
    public LegacyAutomationTask(ShortcutPageRecord task, AccessibilityHost environment, AccessibilityWaiter controller, GNode group) {
        super(task, environment, controller, group);
    }

    @Override
    public boolean isReady() {
        return true;
    }
}

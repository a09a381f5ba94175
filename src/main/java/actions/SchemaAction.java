package actions;

import com.velsatro.rpa.model.GNode;
import com.velsatro.rpa.model.ShortcutPageRecord;

import app.accessibility2.AccessibilityHost;

import app.automation.AccessibilityWaiter;

import util.ListUtils;

public class SchemaAction extends AutomationTask {
    public SchemaAction(ShortcutPageRecord pageRecord, AccessibilityHost service, AccessibilityWaiter waiter, GNode node) {
        super(pageRecord, service, waiter, node);
    }

    @Override
    public boolean isReady() {
        // Opens a schema or deep link, filling placeholders from the execute params first.
        return performSchema(getPageRecord().getSchema(), getPageRecord().getPackageName());
    }

    public boolean performSchema(String schema, String packageName) {
        try {
            String fillPlaceholders = fillPlaceholders(schema, getExecuteParams(), false);
            ListUtils.launchSchema(getEnvironment().getService(), fillPlaceholders, packageName);
            // True only means launch did not throw, not that the target opened.
            return true;
        } catch (Exception e) {
            addLog("perform schema exception: " + e.getMessage());
            return false;
        }
    }
}

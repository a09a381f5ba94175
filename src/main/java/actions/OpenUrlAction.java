package actions;

import com.velsatro.rpa.model.GNode;
import com.velsatro.rpa.model.ShortcutPageRecord;

import app.accessibility2.AccessibilityHost;
import app.automation.AccessibilityWaiter;

/** Opens a link (action 20): the record's schema, with no package to bind it to. */
public class OpenUrlAction extends SchemaAction {
    public OpenUrlAction(ShortcutPageRecord pageRecord, AccessibilityHost service, AccessibilityWaiter waiter, GNode node) {
        super(pageRecord, service, waiter, node);
    }

    @Override
    public boolean isReady() {
        return performSchema(getPageRecord().getSchema(), null);
    }
}

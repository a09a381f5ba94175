package pagelabel;

import android.content.Context;

import com.velsatro.rpa.model.ShortcutPageRecord;

import shortcut.page.NodeSelectorPage;

/**
 * Picks the list to scroll: the node chosen as on NodeSelectorPage is saved as the record's main
 * scroll chain, which ScrollAction resolves before scrolling.
 */
public class ScrollNodePage extends NodeSelectorPage {
    public ScrollNodePage(Context context, ShortcutPageRecord shortcutPageRecord, long serviceId) {
        super(context, shortcutPageRecord, serviceId);
    }

    @Override
    public void saveToRecord() {
        getRecord().setMainScrollChain(selectorChain);
        getRecord().restoreSelectorConf();
    }
}

/*
 * Connects the market share flow to the detail page: when the share UI closes, the fragment's
 * current shortcut is exported and uploaded as a snapshot.
 */
package pcg.talkbackplus.setting.shortcut;

import pcg.talkbackplus.shortcut.market.MarketShare;

public class ShareSnapshotCallback implements MarketShare.ShareCallback {
    public final CustomShortcutDetailFragment fragment;

    public ShareSnapshotCallback(CustomShortcutDetailFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClosed() {
        CustomShortcutDetailFragment.shareShortcutSnapshot(fragment.getActivity2(), fragment.shortcut);
    }
}

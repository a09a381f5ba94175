package app.store;

/**
 * The screen that hosts a scan (ScannerMainActivity, QuickPanelOverlay): the scan view model closes
 * it after a jump unless it is already gone.
 */
public interface ShortcutLocalStore {
    boolean isDestroyed();

    void finish(String reason);

    void startActivity(android.content.Intent intent);
}

package store;

/**
 * Where a custom shortcut skill's shortcuts are stored (the launcher hands it the custom shortcut
 * manager).
 */
public interface ShortcutLocalStore {
}

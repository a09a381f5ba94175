package app.entry;

import android.content.Context;

/**
 * The shortcut debug overlay: entered when it opens, left when it finishes.
 */
public class ShortcutDebugEntry extends StatEntry {

  public ShortcutDebugEntry(Context context, Entry parent) {
    super(context, parent);
  }

  @Override
  public int getType() {
    return 11;
  }

  @Override
  public String getScanId() {
    return "shortcut_debug_scan";
  }

  @Override
  public String getId() {
    return "shortcut_debug";
  }
}

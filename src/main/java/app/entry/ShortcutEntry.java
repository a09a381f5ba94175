package app.entry;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

/**
 * A shortcut run from the quick panel's lists; it shares the panel's event id and carries the
 * params the list gives it.
 */
public class ShortcutEntry extends StatEntry {

  public ShortcutEntry(Context context, Entry parent) {
    super(context, parent);
  }

  @Override
  public int getType() {
    return 10;
  }

  @Override
  public String getScanId() {
    return "panel_shortcut_scan";
  }

  @Override
  public String getId() {
    return "panel_shortcut";
  }

  /** Replaces the stat values; null clears them. */
  public void setParams(Map<String, Object> params) {
    statParams = params != null ? new HashMap<>(params) : new HashMap<>();
  }
}

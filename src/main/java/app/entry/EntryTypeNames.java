package app.entry;

/**
 * Tracking names of the entry types (Entry.getType()).
 */
public final class EntryTypeNames {

  private EntryTypeNames() {
  }

  public static String nameOf(int type) {
    switch (type) {
      case 1: return "top_tap";
      case 2: return "tap_tap";
      case 3: return "fingerprint";
      case 5: return "display_code";
      case 6: return "content";
      case 7: return "float";
      case 8: return "quick_panel";
      case 9: return "home";
      case 10: return "panel_shortcut";
      case 11: return "shortcut_debug";
      case 12: return "alarm";
      case 14: return "directive_binding";
      default: return "entry_" + type;
    }
  }
}

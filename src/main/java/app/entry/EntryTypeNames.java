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
      case 9: return "home";
      default: return "entry_" + type;
    }
  }
}

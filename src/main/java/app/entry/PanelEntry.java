package app.entry;

import android.content.Context;

import java.util.List;

import com.velsatro.db.model.DisplayCode;

import app.skill.AtomicService;

/**
 * The quick panel; counts the menu shortcuts it showed. The panel it belongs to is kept while it
 * is open.
 */
public class PanelEntry extends StatEntry {

  public Object overlay;

  public PanelEntry(Context context, Entry parent) {
    super(context, parent);
  }

  @Override
  public int getType() {
    return 8;
  }

  @Override
  public String getScanId() {
    return "quick_panel_scan";
  }

  @Override
  public String getId() {
    return "quick_panel";
  }

  public void setMenuShortcuts(List<DisplayCode> shortcuts) {
    put("menu_count", shortcuts != null ? shortcuts.size() : 0);
  }

  /** The skills the panel recommends right now, kept in step with its visible items. */
  public List<AtomicService> recommendSkills;

  public void setRecommendSkills(List<AtomicService> skills) {
    this.recommendSkills = skills;
  }

  public boolean left;

  /** The panel this entry tracks; set to null when the panel closes, which reports the leave once. */
  public void setOverlay(Object overlay) {
    this.overlay = overlay;
    if (overlay == null && !left) {
      left = true;
      onLeave(null);
    }
  }
}

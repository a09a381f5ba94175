/*
 * Type 9 entry that adds only its fixed ids to BaseEntry's default empty-attribute tracking.
 */
package app.entry;

import android.content.Context;

public class HomeEntry extends BaseEntry {


  public HomeEntry(Context context, Entry parent) {
    super(context, parent);
  }

  @Override
  public int getType() {
    return 9;
  }

  @Override
  public String getScanId() {
    return "02010811";
  }

  @Override
  public String getId() {
    return "02010812";
  }
}

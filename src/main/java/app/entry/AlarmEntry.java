package app.entry;

import android.content.Context;

/**
 * A shortcut started by a timed alarm.
 */
public class AlarmEntry extends StatEntry {

  public AlarmEntry(Context context, Entry parent) {
    super(context, parent);
  }

  @Override
  public int getType() {
    return 12;
  }

  @Override
  public String getScanId() {
    return "alarm_scan";
  }

  @Override
  public String getId() {
    return "alarm";
  }
}

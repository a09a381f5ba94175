package app.entry;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

/**
 * An entry whose screen records what happened on it as stat values; enter and leave report them.
 */
public abstract class StatEntry extends BaseEntry {

  public Map<String, Object> statParams = new HashMap<>();
  public String awakeBy;

  public StatEntry(Context context, Entry parent) {
    super(context, parent);
  }

  @Override
  public Map<String, Object> getAttributes() {
    return statParams;
  }

  public StatEntry put(String key, Object value) {
    statParams.put(key, value);
    return this;
  }

  /** Names what opened the screen, when the opener says so instead of the parent chain. */
  public void setAwakeBy(String awakeBy) {
    this.awakeBy = awakeBy;
    put("awake_by", awakeBy);
  }

  @Override
  public String getAwakeBy() {
    return awakeBy != null ? awakeBy : super.getAwakeBy();
  }

  public void setLeaveBy(String leaveBy) {
    put("leave_by", leaveBy);
  }
}

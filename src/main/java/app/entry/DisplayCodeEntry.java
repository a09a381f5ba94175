/*
 * Tracks the display of a list of display codes. getAttributes returns the shared statParams map,
 * which setDisplayCodes and setLeaveBy fill in, and onEnter and onLeave each report at most once.
 */
package app.entry;

import android.content.Context;
import android.os.Bundle;

import com.velsatro.db.model.DisplayCode;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DisplayCodeEntry extends BaseEntry {
  public Map<String, Object> statParams = new HashMap<>();
  public boolean enterSent;
  public boolean exitSent;
  public List<DisplayCode> displayCodes;

  public DisplayCodeEntry(Context context, Entry parent) {
    super(context, parent);
  }

  @Override
  public int getType() {
    return 5;
  }

  @Override
  public String getScanId() {
    return "02020401";
  }

  @Override
  public String getId() {
    return "02020402";
  }

  @Override
  public Map<String, Object> getAttributes() {
    // The same map instance every call, so keys set before onEnter also appear in leave tracking.
    return statParams;
  }

  @Override
  public void onEnter(Bundle args) {
    // Once-only guard; leave uses its own exitSent flag.
    if (enterSent) return;
    enterSent = true;
    super.onEnter(args);
  }

  @Override
  public void onLeave(Bundle args) {
    if (exitSent) return;
    exitSent = true;
    super.onLeave(args);
  }

  public void setDisplayCodes(List<DisplayCode> displayCodes) {
    this.displayCodes = displayCodes;
    // A null list counts as 0; a list of three codes stores 3.
    if (this.displayCodes != null) {
      statParams.put("discode_count", this.displayCodes.size());
    } else {
      statParams.put("discode_count", 0);
    }
  }

  public void setLeaveBy(String leaveBy) {
    statParams.put("leave_by", leaveBy);
  }
}

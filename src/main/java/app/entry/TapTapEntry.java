/*
 * Back-tap variant of TapBaseEntry. It reports the back-tap setting and configured action, and
 * marks its argument bundle with "from_taptap" before the shared onStart flow runs.
 */
package app.entry;

import android.content.Context;
import android.os.Bundle;

import com.velsatro.model.ActionKey;

import app.service.GestureConfigService;
import app.service.TapConfigService;

public class TapTapEntry extends TapBaseEntry {


  public TapTapEntry(Context context) {
    super(context);
  }

  @Override
  public String getEventName() {
    return "action.taptap.action";
  }


  @Override
  public boolean isTapEnabled() {
    // A new config service on each call reads the current setting, so onStart sees changes
    // immediately.
    TapConfigService tapConfigService = new TapConfigService(getAppContext());
    return tapConfigService.isBackTapEnabled();
  }

  @Override
  public ActionKey getResultInfo() {
    GestureConfigService gestureConfigService = new GestureConfigService(getAppContext());
    ActionKey result = gestureConfigService.getTapTapConfig();
    // When no tap-tap action is configured, falls back to the "preference_tap_tap_open" config
    // entry.
    return result == null ? gestureConfigService.getConfig(
        "preference_tap_tap_open") : result;
  }

  @Override
  public String getEntryName() {
    return "02020103";
  }

  @Override
  public int getType() {
    return 2;
  }

  @Override
  public void onStart(Bundle args) {
    // Creates the bundle when null so the marker is always present in what onStart attaches and
    // forwards.
    if (args == null) args = new Bundle();
    args.putBoolean("from_taptap", true);
    super.onStart(args);
  }

}

package app.entry;

import android.content.Context;
import android.os.Bundle;

import com.velsatro.model.ActionKey;

import app.service.GestureConfigService;
import app.util.LocalConfigManager;

/**
 * Fingerprint gesture: launches the action bound to the enrolled fingerprint.
 */
public class FingerprintEntry extends GestureEntry {

  public final Context appContext;

  public FingerprintEntry(Context context) {
    this.appContext = context.getApplicationContext();
  }

  @Override
  public ActionKey getResultInfo() {
    return new GestureConfigService(appContext).getFingerprintConfig();
  }

  @Override
  public String getEntryName() {
    return "02020104";
  }

  @Override
  public int getType() {
    return 3;
  }

  @Override
  public String getPackageName() {
    return getCurrentPackage(appContext);
  }

  @Override
  public void onStart(Bundle args) {
    if (!LocalConfigManager.isPolicyAgreed()) {
      showAsync(appContext);
      return;
    }
    launch(appContext, args, null);
  }
}

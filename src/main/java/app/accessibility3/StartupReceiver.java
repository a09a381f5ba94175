/*
 * Starts the sync helper on any broadcast it receives, without checking the intent's action.
 */
package app.accessibility3;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import app.events.SyncHelper;

import java.util.List;

public class StartupReceiver extends BroadcastReceiver {
  @Override
  public void onReceive(Context context, Intent intent) {
    SyncHelper.startSync(context).exceptionally(StartupReceiver::handleError);
  }

  /**
   * Failure handler for the sync future: it resets the helper's running flag and completes with
   * null.
   */
  public static List handleError(Throwable th) {
    SyncHelper.setSyncRunning(false);
    return null;
  }
}

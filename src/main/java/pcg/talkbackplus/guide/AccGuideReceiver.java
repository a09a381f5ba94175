package pcg.talkbackplus.guide;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Start and close signals of the accessibility-enable guide. "Start" comes after the guide has
 * stopped the assistant, to send the user to the system's accessibility settings where it is
 * turned on again; "close" ends a running guide.
 */
public class AccGuideReceiver extends BroadcastReceiver {

  public static final String ACTION_START = "com.velsatro.scanner.action.ACC_GUIDE_START";
  public static final String ACTION_CLOSE = "com.velsatro.scanner.action.ACC_GUIDE_CLOSE";

  public static void sendStartBroadcast(Context context) {
    context.sendBroadcast(new Intent(ACTION_START).setClass(context, AccGuideReceiver.class));
  }

  public static void sendCloseBroadcast(Context context) {
    context.sendBroadcast(new Intent(ACTION_CLOSE).setClass(context, AccGuideReceiver.class));
  }

  @Override
  public void onReceive(Context context, Intent intent) {
    if (ACTION_START.equals(intent.getAction())) {
      Intent settings = new Intent(android.provider.Settings.ACTION_ACCESSIBILITY_SETTINGS);
      settings.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
      context.startActivity(settings);
    } else if (ACTION_CLOSE.equals(intent.getAction())) {
      AccessibilityGuideService.finishGuide(false);
    }
  }
}

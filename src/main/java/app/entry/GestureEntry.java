package app.entry;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import com.velsatro.scanner.R;

import com.velsatro.model.ActionKey;

import app.accessibility3.LaunchManager;
import pcg.talkbackplus.FeedbackInfo;

/**
 * A hardware gesture (back tap, top tap, fingerprint) that launches the action bound to it. Each
 * gesture is a root entry with its own event id.
 */
public abstract class GestureEntry implements Entry {

  public final String eventId = newInstanceId();

  /** The action bound to this gesture in the gesture settings. */
  public abstract ActionKey getResultInfo();

  public abstract String getEntryName();

  public abstract void onStart(Bundle args);

  @Override
  public String getId() {
    return getEntryName();
  }

  @Override
  public String getScanId() {
    return getEntryName();
  }

  @Override
  public String getEventId() {
    return eventId;
  }

  @Override
  public boolean isTracked() {
    return true;
  }

  @Override
  public Entry getParent() {
    return null;
  }

  @Override
  public String getAwakeByName() {
    return getName();
  }

  /** Runs the bound action through the launch manager, with the gesture's feedback. */
  public void launch(Context context, Bundle args, FeedbackInfo feedbackInfo) {
    new LaunchManager(context).handleShortcut(context, this, getResultInfo(), args, feedbackInfo);
  }

  /** Before the policy is agreed, a gesture only tells the user to open the app and agree. */
  public void showAsync(Context context) {
    new Handler(Looper.getMainLooper()).post(() -> Toast.makeText(context,
        context.getString(R.string.entry_agree_first), Toast.LENGTH_SHORT).show());
  }
}

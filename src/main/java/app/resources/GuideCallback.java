package app.resources;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;

/**
 * Tells the guide's client when the accessibility-enable guide starts, finishes (the assistant was
 * enabled) or stops (closed without it). Shaped like an AIDL callback.
 */
public interface GuideCallback extends IInterface {

  void onGuideStarted();

  void onGuideFinished();

  void onGuideStopped();

  abstract class Listener extends Binder implements GuideCallback {
    @Override
    public IBinder asBinder() {
      return this;
    }
  }
}

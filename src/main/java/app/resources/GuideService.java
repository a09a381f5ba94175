package app.resources;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

/**
 * The accessibility-enable guide's binder interface (AccessibilityGuideService). Shaped like an
 * AIDL interface; the service runs in the app's process, so the stub is its own binder.
 */
public interface GuideService extends IInterface {

  void registerCallback(GuideCallback callback) throws RemoteException;

  boolean isReady() throws RemoteException;

  void initGuide(int width, int height, int densityDpi, int statusBarHeight) throws RemoteException;

  abstract class Stub extends Binder implements GuideService {

    public static GuideService asInterface(IBinder binder) {
      return binder instanceof GuideService ? (GuideService) binder : null;
    }

    @Override
    public IBinder asBinder() {
      return this;
    }
  }
}

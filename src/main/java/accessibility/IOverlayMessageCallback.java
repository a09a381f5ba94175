package accessibility;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

/**
 * Receives the messages an overlay sends while it runs (progress and the like). Shaped like an
 * AIDL callback; within one process the stub is its own binder.
 */
public interface IOverlayMessageCallback extends IInterface {
    void onMessage(int what, Bundle data) throws RemoteException;

    abstract class OverlayMessageCallbackStub extends Binder implements IOverlayMessageCallback {
        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}

package accessibility;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

import com.velsatro.base.overlay.OverlayResult;

/**
 * Receives the result an overlay finishes with. Shaped like an AIDL callback so it can be handed
 * through the service binder; within one process the stub is its own binder.
 */
public interface IOverlayResultCallback extends IInterface {
    void onResult(OverlayResult result) throws RemoteException;

    abstract class OverlayResultCallbackStub extends Binder implements IOverlayResultCallback {
        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}

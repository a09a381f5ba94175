package accessibility;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;
import android.view.Surface;

/**
 * The scanner service's binder (scanner.ScannerService): takes the preview surface, pauses and
 * resumes decoding, and reports to one registered callback. Shaped like an AIDL interface; the
 * service runs in the app's process, so the stub is its own binder.
 */
public interface IScanService extends IInterface {
    void release() throws RemoteException;

    void pause() throws RemoteException;

    void resume() throws RemoteException;

    void registerCallback(IScanCallback callback) throws RemoteException;

    void setSurface(Surface surface, int width, int height) throws RemoteException;

    abstract class ScanServiceStub extends Binder implements IScanService {
        public static IScanService asInterface(IBinder binder) {
            return binder instanceof IScanService ? (IScanService) binder : null;
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}

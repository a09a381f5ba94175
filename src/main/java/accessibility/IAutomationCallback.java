package accessibility;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

/**
 * Told how a shortcut run on the accessibility side ended (code 0 is success). Shaped like an
 * AIDL callback; within one process the stub is its own binder.
 */
public interface IAutomationCallback extends IInterface {
    void onEvent(int code, String message) throws RemoteException;

    abstract class AutomationCallbackStub extends Binder implements IAutomationCallback {
        @Override
        public IBinder asBinder() {
            return this;
        }
    }

    /** The same stub under its AIDL name. */
    abstract class Stub extends AutomationCallbackStub {
    }
}

package accessibility;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Told how a shortcut run on the accessibility side ended (code 0 is success). Shaped like an
 * AIDL callback; within one process the stub is its own binder.
 */
public interface IAutomationCallback extends IInterface {
    void onEvent(int code, String message) throws RemoteException;

    abstract class AutomationCallbackStub extends Binder implements IAutomationCallback {
        static final String DESCRIPTOR = "accessibility.IAutomationCallback";

        public AutomationCallbackStub() {
            attachInterface(this, DESCRIPTOR);
        }

        /** The callback itself when the binder is local, else a proxy to the other process. */
        public static IAutomationCallback asInterface(IBinder binder) {
            if (binder == null) return null;
            IInterface local = binder.queryLocalInterface(DESCRIPTOR);
            if (local instanceof IAutomationCallback) return (IAutomationCallback) local;
            return new IAutomationCallback() {
                @Override
                public void onEvent(int code, String message) throws RemoteException {
                    BinderCalls.call(binder, DESCRIPTOR, 0, code, message);
                }

                @Override
                public IBinder asBinder() {
                    return binder;
                }
            };
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            Object[] a = BinderCalls.readArgs(data, DESCRIPTOR, code, 1);
            if (a == null) return super.onTransact(code, data, reply, flags);
            onEvent((Integer) a[1], (String) a[2]);
            return BinderCalls.reply(reply, null);
        }
    }

    /** The same stub under its AIDL name. */
    abstract class Stub extends AutomationCallbackStub {
    }
}

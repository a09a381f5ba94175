package accessibility;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Receives the messages an overlay sends while it runs (progress and the like). Shaped like an
 * AIDL callback; within one process the stub is its own binder.
 */
public interface IOverlayMessageCallback extends IInterface {
    void onMessage(int what, Bundle data) throws RemoteException;

    abstract class OverlayMessageCallbackStub extends Binder implements IOverlayMessageCallback {
        static final String DESCRIPTOR = "accessibility.IOverlayMessageCallback";

        public OverlayMessageCallbackStub() {
            attachInterface(this, DESCRIPTOR);
        }

        /** The callback itself when the binder is local, else a proxy to the other process. */
        public static IOverlayMessageCallback asInterface(IBinder binder) {
            if (binder == null) return null;
            IInterface local = binder.queryLocalInterface(DESCRIPTOR);
            if (local instanceof IOverlayMessageCallback) return (IOverlayMessageCallback) local;
            return new IOverlayMessageCallback() {
                @Override
                public void onMessage(int what, Bundle data) throws RemoteException {
                    BinderCalls.call(binder, DESCRIPTOR, 0, what, data);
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
            onMessage((Integer) a[1], (Bundle) a[2]);
            return BinderCalls.reply(reply, null);
        }
    }
}

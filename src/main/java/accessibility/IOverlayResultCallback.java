package accessibility;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import com.velsatro.base.overlay.OverlayResult;

/**
 * Receives the result an overlay finishes with. Shaped like an AIDL callback so it can be handed
 * through the service binder; within one process the stub is its own binder.
 */
public interface IOverlayResultCallback extends IInterface {
    void onResult(OverlayResult result) throws RemoteException;

    abstract class OverlayResultCallbackStub extends Binder implements IOverlayResultCallback {
        static final String DESCRIPTOR = "accessibility.IOverlayResultCallback";

        public OverlayResultCallbackStub() {
            attachInterface(this, DESCRIPTOR);
        }

        /** The callback itself when the binder is local, else a proxy to the other process. */
        public static IOverlayResultCallback asInterface(IBinder binder) {
            if (binder == null) return null;
            IInterface local = binder.queryLocalInterface(DESCRIPTOR);
            if (local instanceof IOverlayResultCallback) return (IOverlayResultCallback) local;
            return new IOverlayResultCallback() {
                @Override
                public void onResult(OverlayResult result) throws RemoteException {
                    BinderCalls.call(binder, DESCRIPTOR, 0, result);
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
            onResult((OverlayResult) a[1]);
            return BinderCalls.reply(reply, null);
        }
    }
}

package res;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import accessibility.BinderCalls;

/**
 * Told how a call to another process ended: a code (1 success) with a message. Shaped like an
 * AIDL callback; within one process the stub is its own binder.
 */
public interface ResultCallback extends IInterface {
    void onResult(int code, String message) throws RemoteException;

    abstract class Stub extends Binder implements ResultCallback {
        static final String DESCRIPTOR = "res.ResultCallback";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        /** The callback itself when the binder is local, else a proxy to the other process. */
        public static ResultCallback asInterface(IBinder binder) {
            if (binder == null) return null;
            IInterface local = binder.queryLocalInterface(DESCRIPTOR);
            if (local instanceof ResultCallback) return (ResultCallback) local;
            return new ResultCallback() {
                @Override
                public void onResult(int code, String message) throws RemoteException {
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
            onResult((Integer) a[1], (String) a[2]);
            return BinderCalls.reply(reply, null);
        }
    }
}

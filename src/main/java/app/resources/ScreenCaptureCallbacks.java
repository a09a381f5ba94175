package app.resources;

import android.graphics.Bitmap;
import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import accessibility.BinderCalls;

/**
 * Told what a capture of ScreenCaptureService gave: the screen's bitmap, or a code with a message
 * (1 success, 2 failure, 3 bad argument, 4 not started). Shaped like an AIDL callback; within one
 * process the stub is its own binder.
 */
public interface ScreenCaptureCallbacks extends IInterface {
    void onCapture(Bitmap bitmap, int code, String message) throws RemoteException;

    void onResult(int code, String message) throws RemoteException;

    abstract class Stub extends Binder implements ScreenCaptureCallbacks {
        static final String DESCRIPTOR = "app.resources.ScreenCaptureCallbacks";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        /** The callback itself when the binder is local, else a proxy to the other process. */
        public static ScreenCaptureCallbacks asInterface(IBinder binder) {
            if (binder == null) return null;
            IInterface local = binder.queryLocalInterface(DESCRIPTOR);
            if (local instanceof ScreenCaptureCallbacks) return (ScreenCaptureCallbacks) local;
            return new ScreenCaptureCallbacks() {
                @Override
                public void onCapture(Bitmap bitmap, int code, String message) throws RemoteException {
                    BinderCalls.call(binder, DESCRIPTOR, 0, bitmap, code, message);
                }

                @Override
                public void onResult(int code, String message) throws RemoteException {
                    BinderCalls.call(binder, DESCRIPTOR, 1, code, message);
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
            Object[] a = BinderCalls.readArgs(data, DESCRIPTOR, code, 2);
            if (a == null) return super.onTransact(code, data, reply, flags);
            if ((Integer) a[0] == 0) onCapture((Bitmap) a[1], (Integer) a[2], (String) a[3]);
            else onResult((Integer) a[1], (String) a[2]);
            return BinderCalls.reply(reply, null);
        }
    }
}

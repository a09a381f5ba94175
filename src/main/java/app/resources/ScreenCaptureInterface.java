package app.resources;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import accessibility.BinderCalls;
import res.ResultCallback;

/**
 * The binder of pcg.talkbackplus.ScreenCaptureService: takes the capture grant (startRecording,
 * "record_result_code"/"record_result_data"), then captures the screen or saves it to a file.
 * Shaped like an AIDL interface; within one process the stub is its own binder.
 */
public interface ScreenCaptureInterface extends IInterface {
    void captureScreen(ScreenCaptureCallbacks callback) throws RemoteException;

    void saveScreenshot(String imagePath, ScreenCaptureCallbacks callback) throws RemoteException;

    void startRecording(Bundle params, ResultCallback callback) throws RemoteException;

    abstract class ScreenCaptureStub extends Binder implements ScreenCaptureInterface {
        static final String DESCRIPTOR = "app.resources.ScreenCaptureInterface";

        public ScreenCaptureStub() {
            attachInterface(this, DESCRIPTOR);
        }

        /** The service's stub itself when the binder is local, else a proxy to the other process. */
        public static ScreenCaptureInterface asInterface(IBinder binder) {
            if (binder == null) return null;
            IInterface local = binder.queryLocalInterface(DESCRIPTOR);
            if (local instanceof ScreenCaptureInterface) return (ScreenCaptureInterface) local;
            return new ScreenCaptureInterface() {
                @Override
                public void captureScreen(ScreenCaptureCallbacks callback) throws RemoteException {
                    BinderCalls.call(binder, DESCRIPTOR, 0, callback);
                }

                @Override
                public void saveScreenshot(String imagePath, ScreenCaptureCallbacks callback) throws RemoteException {
                    BinderCalls.call(binder, DESCRIPTOR, 1, imagePath, callback);
                }

                @Override
                public void startRecording(Bundle params, ResultCallback callback) throws RemoteException {
                    BinderCalls.call(binder, DESCRIPTOR, 2, params, callback);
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
            Object[] a = BinderCalls.readArgs(data, DESCRIPTOR, code, 3);
            if (a == null) return super.onTransact(code, data, reply, flags);
            switch ((Integer) a[0]) {
                case 0:
                    captureScreen(ScreenCaptureCallbacks.Stub.asInterface((IBinder) a[1]));
                    break;
                case 1:
                    saveScreenshot((String) a[1], ScreenCaptureCallbacks.Stub.asInterface((IBinder) a[2]));
                    break;
                default:
                    startRecording((Bundle) a[1], ResultCallback.Stub.asInterface((IBinder) a[2]));
            }
            return BinderCalls.reply(reply, null);
        }
    }
}

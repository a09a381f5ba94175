package accessibility;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * The main process's side of the CoreService binder, registered with
 * AccessibilityController.registerListener so the accessibility side can reach back.
 */
public interface IAppController extends IInterface {
    /** Id of the request the main process is serving. */
    String getRequestId() throws RemoteException;

    void sendEvent(String action, Bundle bundle) throws RemoteException;

    void sendSetting(String action) throws RemoteException;

    abstract class Stub extends Binder implements IAppController {
        static final String DESCRIPTOR = "accessibility.IAppController";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        /** The controller itself when the binder is local, else a proxy to the other process. */
        public static IAppController asInterface(IBinder binder) {
            if (binder == null) return null;
            IInterface local = binder.queryLocalInterface(DESCRIPTOR);
            if (local instanceof IAppController) return (IAppController) local;
            return new IAppController() {
                @Override
                public String getRequestId() throws RemoteException {
                    return (String) BinderCalls.call(binder, DESCRIPTOR, 0);
                }

                @Override
                public void sendEvent(String action, Bundle bundle) throws RemoteException {
                    BinderCalls.call(binder, DESCRIPTOR, 1, action, bundle);
                }

                @Override
                public void sendSetting(String action) throws RemoteException {
                    BinderCalls.call(binder, DESCRIPTOR, 2, action);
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
            Object result = null;
            switch ((Integer) a[0]) {
                case 0: result = getRequestId(); break;
                case 1: sendEvent((String) a[1], (Bundle) a[2]); break;
                default: sendSetting((String) a[1]); break;
            }
            return BinderCalls.reply(reply, result);
        }
    }
}

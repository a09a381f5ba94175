package accessibility;

import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * How the binder interfaces of this package cross processes: a call writes its arguments as
 * Parcel values (a callback as its binder) and reads one value back.
 */
public final class BinderCalls {
    public static final ClassLoader LOADER = BinderCalls.class.getClassLoader();

    private BinderCalls() {
    }

    public static Object call(IBinder remote, String descriptor, int index, Object... args) throws RemoteException {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
            data.writeInterfaceToken(descriptor);
            data.writeInt(args.length);
            for (Object arg : args) {
                data.writeValue(arg instanceof IInterface ? ((IInterface) arg).asBinder() : arg);
            }
            remote.transact(IBinder.FIRST_CALL_TRANSACTION + index, data, reply, 0);
            reply.readException();
            return reply.readValue(LOADER);
        } finally {
            reply.recycle();
            data.recycle();
        }
    }

    /** The call's index and arguments, or null for a code that is no call of this interface. */
    public static Object[] readArgs(Parcel data, String descriptor, int code, int calls) {
        int index = code - IBinder.FIRST_CALL_TRANSACTION;
        if (index < 0 || index >= calls) return null;
        data.enforceInterface(descriptor);
        Object[] args = new Object[data.readInt() + 1];
        args[0] = index;
        for (int i = 1; i < args.length; i++) args[i] = data.readValue(LOADER);
        return args;
    }

    public static boolean reply(Parcel reply, Object result) {
        reply.writeNoException();
        reply.writeValue(result);
        return true;
    }
}

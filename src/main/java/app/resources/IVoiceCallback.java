package app.resources;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Binder callback through which the voice service (IVoiceService) reports a recognition: its
 * start, the text heard, its end or an error. Transactions follow IVoiceService's layout.
 */
public interface IVoiceCallback extends IInterface {
  void onStart() throws RemoteException;

  void onText(String text) throws RemoteException;

  void onFinish() throws RemoteException;

  void onError(int code, String msg) throws RemoteException;

  abstract class VoiceCallbackStub extends Binder implements IVoiceCallback {
    private static final String DESCRIPTOR = "com.google.android.accessibility.talkback.IVoiceCallback";
    static final int TRANSACTION_onStart = IBinder.FIRST_CALL_TRANSACTION;
    static final int TRANSACTION_onText = IBinder.FIRST_CALL_TRANSACTION + 1;
    static final int TRANSACTION_onFinish = IBinder.FIRST_CALL_TRANSACTION + 2;
    static final int TRANSACTION_onError = IBinder.FIRST_CALL_TRANSACTION + 3;

    public VoiceCallbackStub() {
      attachInterface(this, DESCRIPTOR);
    }

    /** The local callback when the binder lives in this process, else a proxy; null gives null. */
    public static IVoiceCallback asInterface(IBinder binder) {
      if (binder == null) {
        return null;
      }
      IInterface local = binder.queryLocalInterface(DESCRIPTOR);
      if (local instanceof IVoiceCallback) {
        return (IVoiceCallback) local;
      }
      return new Proxy(binder);
    }

    @Override
    public IBinder asBinder() {
      return this;
    }

    @Override
    public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
      if (code == INTERFACE_TRANSACTION) {
        reply.writeString(DESCRIPTOR);
        return true;
      }
      if (code < TRANSACTION_onStart || code > TRANSACTION_onError) {
        return super.onTransact(code, data, reply, flags);
      }
      data.enforceInterface(DESCRIPTOR);
      if (code == TRANSACTION_onStart) {
        onStart();
      } else if (code == TRANSACTION_onText) {
        onText(data.readString());
      } else if (code == TRANSACTION_onFinish) {
        onFinish();
      } else {
        int errorCode = data.readInt();
        onError(errorCode, data.readString());
      }
      reply.writeNoException();
      return true;
    }

    /** Sends each call through the remote binder. */
    static class Proxy implements IVoiceCallback {
      final IBinder remote;

      Proxy(IBinder remote) {
        this.remote = remote;
      }

      @Override
      public IBinder asBinder() {
        return remote;
      }

      private void call(int code, Integer number, String text) throws RemoteException {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
          data.writeInterfaceToken(DESCRIPTOR);
          if (number != null) data.writeInt(number);
          if (code == TRANSACTION_onText || code == TRANSACTION_onError) data.writeString(text);
          remote.transact(code, data, reply, 0);
          reply.readException();
        } finally {
          reply.recycle();
          data.recycle();
        }
      }

      @Override
      public void onStart() throws RemoteException {
        call(TRANSACTION_onStart, null, null);
      }

      @Override
      public void onText(String text) throws RemoteException {
        call(TRANSACTION_onText, null, text);
      }

      @Override
      public void onFinish() throws RemoteException {
        call(TRANSACTION_onFinish, null, null);
      }

      @Override
      public void onError(int code, String msg) throws RemoteException {
        call(TRANSACTION_onError, code, msg);
      }
    }
  }
}

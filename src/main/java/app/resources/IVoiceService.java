/*
 * Defines a Binder interface with four calls (speak, stop, registerCallback and
 * unregisterCallback) and the classes that carry them across processes. asInterface turns an
 * IBinder into either the local stub or a VoiceServiceProxy. The proxy writes each call's
 * arguments into a Parcel and sends it with a transaction code. On the serving side, onTransact
 * reads the same layout back and calls the abstract methods. Both sides must agree on the
 * descriptor token, the four codes and the argument order, or calls fail the interface check or
 * run the wrong method.
 */
package app.resources;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Binder interface for the TalkBack voice service.
 */
public interface IVoiceService extends IInterface {

  /**
   * This is the serving side. A subclass implements the four interface methods, and onTransact
   * calls them when incoming Binder transactions arrive.
   */
  abstract class VoiceServiceStub extends Binder implements IVoiceService {

    /**
     * This token is written first by the proxy and checked by enforceInterface on each incoming
     * call. Both processes must use the same string.
     */
    private static final String DESCRIPTOR = "com.google.android.accessibility.talkback.IVoiceService";

    /**
     * The codes do not follow declaration order: speak is +0, unregisterCallback is +1,
     * registerCallback is +2 and stop is +3. The remote side must use the same numbering, or a
     * call runs a different method.
     */
    static final int TRANSACTION_speak = (IBinder.FIRST_CALL_TRANSACTION + 0);
    static final int TRANSACTION_stop = (IBinder.FIRST_CALL_TRANSACTION + 3);
    static final int TRANSACTION_registerCallback = (IBinder.FIRST_CALL_TRANSACTION + 2);
    static final int TRANSACTION_unregisterCallback = (IBinder.FIRST_CALL_TRANSACTION + 1);

    /**
     * attachInterface links this Binder to the descriptor. A queryLocalInterface call in the same
     * process can then find this object and skip the proxy.
     */
    public VoiceServiceStub() {
      this.attachInterface(this, DESCRIPTOR);
    }

    /**
     * Returns null for a null binder. It returns the object itself when the binder lives in this
     * process, and otherwise wraps the binder in a new VoiceServiceProxy.
     */
    public static IVoiceService asInterface(IBinder iBinder) {
      if (iBinder == null) {
        return null;
      }

      IInterface iInterface = iBinder.queryLocalInterface(DESCRIPTOR);
      if ((iInterface != null) && (iInterface instanceof IVoiceService)) {
        return (IVoiceService) iInterface;
      } else {
        return new VoiceServiceProxy(iBinder);
      }
    }

    /**
     * This reads the static field on the proxy class, so the value is shared by every proxy and is
     * null until some code assigns it.
     */
    public static IVoiceService getDefaultImpl() {
      return VoiceServiceProxy.defaultImpl;
    }

    @Override
    public IBinder asBinder() {
      return this;
    }

    @Override
    public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
      Bundle _arg0;
      IVoiceCallback _arg0_ = null;

      switch (code) {
        // This answers the standard descriptor query without an interface check. Every other case
        // first calls enforceInterface.
        case INTERFACE_TRANSACTION:
          reply.writeString(DESCRIPTOR);
          return true;
        case TRANSACTION_speak:
          data.enforceInterface(DESCRIPTOR);
          // The leading int is the presence flag the proxy writes: zero means a null Bundle, and
          // any other value means a Bundle follows in the parcel.
          _arg0 = data.readInt() != 0 ? Bundle.CREATOR.createFromParcel(data) : null;
          this.speak(_arg0);
          reply.writeNoException();
          return true;
        case TRANSACTION_unregisterCallback:
          data.enforceInterface(DESCRIPTOR);
          // The callback arrives as a raw binder and goes through IVoiceCallback's own asInterface
          // before use.
          _arg0_ = IVoiceCallback.VoiceCallbackStub.asInterface(data.readStrongBinder());
          this.unregisterCallback(_arg0_);
          reply.writeNoException();
          return true;
        case TRANSACTION_registerCallback:
          data.enforceInterface(DESCRIPTOR);
          _arg0_ = IVoiceCallback.VoiceCallbackStub.asInterface(data.readStrongBinder());
          this.registerCallback(_arg0_);
          reply.writeNoException();
          return true;
        case TRANSACTION_stop:
          data.enforceInterface(DESCRIPTOR);
          this.stop();
          reply.writeNoException();
          return true;
        default:
          // Unknown codes fall through to the Binder default handling.
          return super.onTransact(code, data, reply, flags);
      }
    }

    /**
     * This is the calling side. Every method follows the same sequence: obtain two Parcels, write
     * the token and the arguments, transact synchronously with flags 0, then read the reply.
     */
    public static class VoiceServiceProxy implements IVoiceService {

      /**
       * This is a shared fallback used only when transact returns false. It is null unless some
       * code assigns it.
       */
      public static IVoiceService defaultImpl;
      public IBinder remote;

      public VoiceServiceProxy(IBinder iBinder) {
        this.remote = iBinder;
      }

      @Override
      public IBinder asBinder() {
        return this.remote;
      }

      @Override
      public void registerCallback(IVoiceCallback callback) throws RemoteException {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
          data.writeInterfaceToken(DESCRIPTOR);
          // A null callback is sent as a null binder, so the stub side receives a null argument.
          data.writeStrongBinder((callback != null) ? callback.asBinder() : null);
          boolean status = this.remote.transact(TRANSACTION_registerCallback, data, reply, 0);
          // If transact returned true, or there is no fallback, readException rethrows any
          // exception the remote method reported. If transact returned false and a fallback is
          // set, the call is repeated on the fallback instead.
          if (status || (VoiceServiceStub.getDefaultImpl() == null)) {
            reply.readException();
            return;
          }
          VoiceServiceStub.getDefaultImpl().registerCallback(callback);
        } finally {
          reply.recycle();
          data.recycle();
        }
      }

      @Override
      public void speak(Bundle bundle) throws RemoteException {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
          data.writeInterfaceToken(DESCRIPTOR);
          // For example, passing a Bundle writes 1 and then its contents, while passing null
          // writes only 0. This matches the check in onTransact.
          if (bundle != null) {
            data.writeInt(1);
            bundle.writeToParcel(data, 0);
          } else {
            data.writeInt(0);
          }
          boolean status = this.remote.transact(TRANSACTION_speak, data, reply, 0);
          if (status || (VoiceServiceStub.getDefaultImpl() == null)) {
            reply.readException();
            return;
          }
          VoiceServiceStub.getDefaultImpl().speak(bundle);
        } finally {
          reply.recycle();
          data.recycle();
        }
      }

      @Override
      public void stop() throws RemoteException {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
          data.writeInterfaceToken(DESCRIPTOR);
          boolean status = this.remote.transact(TRANSACTION_stop, data, reply, 0);
          if (status || (VoiceServiceStub.getDefaultImpl() == null)) {
            reply.readException();
            return;
          }
          VoiceServiceStub.getDefaultImpl().stop();
        } finally {
          reply.recycle();
          data.recycle();
        }
      }

      @Override
      public void unregisterCallback(IVoiceCallback callback) throws RemoteException {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
          data.writeInterfaceToken(DESCRIPTOR);
          data.writeStrongBinder((callback != null) ? callback.asBinder() : null);
          boolean status = this.remote.transact(TRANSACTION_unregisterCallback, data, reply, 0);
          if (status || (VoiceServiceStub.getDefaultImpl() == null)) {
            reply.readException();
            return;
          }
          VoiceServiceStub.getDefaultImpl().unregisterCallback(callback);
        } finally {
          reply.recycle();
          data.recycle();
        }
      }
    }
  }

  void registerCallback(IVoiceCallback callback) throws RemoteException;

  void speak(Bundle args) throws RemoteException;

  void stop() throws RemoteException;

  void unregisterCallback(IVoiceCallback callback) throws RemoteException;
}

package accessibility;

import android.content.Intent;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * What the main process asks of the accessibility side through CoreService's binder
 * (app.accessibility3.AccessibilityBinder implements it). Shaped like an AIDL interface: the stub
 * answers asInterface with itself when the binder is local, else with a proxy (BinderCalls).
 */
public interface AccessibilityController extends IInterface {
    String DESCRIPTOR = "accessibility.AccessibilityController";

    boolean isEnabled() throws RemoteException;

    void registerListener(IAppController controller) throws RemoteException;

    void performAction(int actionId, String role, Bundle extras, IOverlayResultCallback callback) throws RemoteException;

    void handleEvent(Bundle bundle) throws RemoteException;

    void reset() throws RemoteException;

    boolean hasPermission(String key) throws RemoteException;

    long getTimeout() throws RemoteException;

    void updateConfig(Bundle bundle) throws RemoteException;

    void clearTarget(String key) throws RemoteException;

    void startActivity(Intent intent, IOverlayResultCallback resultCallback, IOverlayMessageCallback messageCallback) throws RemoteException;

    void notifyEvent(int event, Bundle bundle, IOverlayResultCallback callback) throws RemoteException;

    void applyConfig(Bundle bundle) throws RemoteException;

    void removePackage(String pkg) throws RemoteException;

    void unregisterPackage(String text) throws RemoteException;

    void notifyText(int code, String text) throws RemoteException;

    void unbind(String text) throws RemoteException;

    void scheduleTask(long delayMs, Bundle extras, IAutomationCallback callback) throws RemoteException;

    void removeWatch(String key) throws RemoteException;

    void disconnect() throws RemoteException;

    int getState() throws RemoteException;

    int getMode() throws RemoteException;

    void start() throws RemoteException;

    void stop() throws RemoteException;

    void setConfig(Bundle bundle) throws RemoteException;

    void addPackage(String pkg) throws RemoteException;

    void requestWithResult(IOverlayResultCallback callback) throws RemoteException;

    boolean isRunning() throws RemoteException;

    void sendRequest(Bundle bundle, IOverlayResultCallback callback) throws RemoteException;

    boolean isActive() throws RemoteException;

    void connect() throws RemoteException;

    void release() throws RemoteException;

    boolean isConnected() throws RemoteException;

    void requestAction(String shortcutJson, Bundle extras, IAutomationCallback callback) throws RemoteException;

    abstract class Stub extends Binder implements AccessibilityController {
        static final int CALLS = 33;

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        /** The controller itself when the binder is local, else a proxy to the other process. */
        public static AccessibilityController asInterface(IBinder binder) {
            if (binder == null) return null;
            IInterface local = binder.queryLocalInterface(DESCRIPTOR);
            return local instanceof AccessibilityController ? (AccessibilityController) local : new Proxy(binder);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            Object[] a = BinderCalls.readArgs(data, DESCRIPTOR, code, CALLS);
            if (a == null) return super.onTransact(code, data, reply, flags);
            Object result = null;
            switch ((Integer) a[0]) {
                case 0: result = isEnabled(); break;
                case 1: registerListener(IAppController.Stub.asInterface((IBinder) a[1])); break;
                case 2: performAction((Integer) a[1], (String) a[2], (Bundle) a[3], IOverlayResultCallback.OverlayResultCallbackStub.asInterface((IBinder) a[4])); break;
                case 3: handleEvent((Bundle) a[1]); break;
                case 4: reset(); break;
                case 5: result = hasPermission((String) a[1]); break;
                case 6: result = getTimeout(); break;
                case 7: updateConfig((Bundle) a[1]); break;
                case 8: clearTarget((String) a[1]); break;
                case 9: startActivity((Intent) a[1], IOverlayResultCallback.OverlayResultCallbackStub.asInterface((IBinder) a[2]), IOverlayMessageCallback.OverlayMessageCallbackStub.asInterface((IBinder) a[3])); break;
                case 10: notifyEvent((Integer) a[1], (Bundle) a[2], IOverlayResultCallback.OverlayResultCallbackStub.asInterface((IBinder) a[3])); break;
                case 11: applyConfig((Bundle) a[1]); break;
                case 12: removePackage((String) a[1]); break;
                case 13: unregisterPackage((String) a[1]); break;
                case 14: notifyText((Integer) a[1], (String) a[2]); break;
                case 15: unbind((String) a[1]); break;
                case 16: scheduleTask((Long) a[1], (Bundle) a[2], IAutomationCallback.AutomationCallbackStub.asInterface((IBinder) a[3])); break;
                case 17: removeWatch((String) a[1]); break;
                case 18: disconnect(); break;
                case 19: result = getState(); break;
                case 20: result = getMode(); break;
                case 21: start(); break;
                case 22: stop(); break;
                case 23: setConfig((Bundle) a[1]); break;
                case 24: addPackage((String) a[1]); break;
                case 25: requestWithResult(IOverlayResultCallback.OverlayResultCallbackStub.asInterface((IBinder) a[1])); break;
                case 26: result = isRunning(); break;
                case 27: sendRequest((Bundle) a[1], IOverlayResultCallback.OverlayResultCallbackStub.asInterface((IBinder) a[2])); break;
                case 28: result = isActive(); break;
                case 29: connect(); break;
                case 30: release(); break;
                case 31: result = isConnected(); break;
                case 32: requestAction((String) a[1], (Bundle) a[2], IAutomationCallback.AutomationCallbackStub.asInterface((IBinder) a[3])); break;
                default: break;
            }
            return BinderCalls.reply(reply, result);
        }

        /** Sends each call through the remote binder. */
        static class Proxy implements AccessibilityController {
            final IBinder remote;

            Proxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public IBinder asBinder() {
                return remote;
            }

            private Object call(int index, Object... args) throws RemoteException {
                return BinderCalls.call(remote, DESCRIPTOR, index, args);
            }

            @Override
            public boolean isEnabled() throws RemoteException {
                return (Boolean) call(0);
            }

            @Override
            public void registerListener(IAppController controller) throws RemoteException {
                call(1, controller);
            }

            @Override
            public void performAction(int actionId, String role, Bundle extras, IOverlayResultCallback callback) throws RemoteException {
                call(2, actionId, role, extras, callback);
            }

            @Override
            public void handleEvent(Bundle bundle) throws RemoteException {
                call(3, bundle);
            }

            @Override
            public void reset() throws RemoteException {
                call(4);
            }

            @Override
            public boolean hasPermission(String key) throws RemoteException {
                return (Boolean) call(5, key);
            }

            @Override
            public long getTimeout() throws RemoteException {
                return (Long) call(6);
            }

            @Override
            public void updateConfig(Bundle bundle) throws RemoteException {
                call(7, bundle);
            }

            @Override
            public void clearTarget(String key) throws RemoteException {
                call(8, key);
            }

            @Override
            public void startActivity(Intent intent, IOverlayResultCallback resultCallback, IOverlayMessageCallback messageCallback) throws RemoteException {
                call(9, intent, resultCallback, messageCallback);
            }

            @Override
            public void notifyEvent(int event, Bundle bundle, IOverlayResultCallback callback) throws RemoteException {
                call(10, event, bundle, callback);
            }

            @Override
            public void applyConfig(Bundle bundle) throws RemoteException {
                call(11, bundle);
            }

            @Override
            public void removePackage(String pkg) throws RemoteException {
                call(12, pkg);
            }

            @Override
            public void unregisterPackage(String text) throws RemoteException {
                call(13, text);
            }

            @Override
            public void notifyText(int code, String text) throws RemoteException {
                call(14, code, text);
            }

            @Override
            public void unbind(String text) throws RemoteException {
                call(15, text);
            }

            @Override
            public void scheduleTask(long delayMs, Bundle extras, IAutomationCallback callback) throws RemoteException {
                call(16, delayMs, extras, callback);
            }

            @Override
            public void removeWatch(String key) throws RemoteException {
                call(17, key);
            }

            @Override
            public void disconnect() throws RemoteException {
                call(18);
            }

            @Override
            public int getState() throws RemoteException {
                return (Integer) call(19);
            }

            @Override
            public int getMode() throws RemoteException {
                return (Integer) call(20);
            }

            @Override
            public void start() throws RemoteException {
                call(21);
            }

            @Override
            public void stop() throws RemoteException {
                call(22);
            }

            @Override
            public void setConfig(Bundle bundle) throws RemoteException {
                call(23, bundle);
            }

            @Override
            public void addPackage(String pkg) throws RemoteException {
                call(24, pkg);
            }

            @Override
            public void requestWithResult(IOverlayResultCallback callback) throws RemoteException {
                call(25, callback);
            }

            @Override
            public boolean isRunning() throws RemoteException {
                return (Boolean) call(26);
            }

            @Override
            public void sendRequest(Bundle bundle, IOverlayResultCallback callback) throws RemoteException {
                call(27, bundle, callback);
            }

            @Override
            public boolean isActive() throws RemoteException {
                return (Boolean) call(28);
            }

            @Override
            public void connect() throws RemoteException {
                call(29);
            }

            @Override
            public void release() throws RemoteException {
                call(30);
            }

            @Override
            public boolean isConnected() throws RemoteException {
                return (Boolean) call(31);
            }

            @Override
            public void requestAction(String shortcutJson, Bundle extras, IAutomationCallback callback) throws RemoteException {
                call(32, shortcutJson, extras, callback);
            }
        }
    }
}

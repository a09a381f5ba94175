package accessibility;

import android.content.Intent;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

/**
 * What the main process asks of the accessibility side through CoreService's binder
 * (app.accessibility3.AccessibilityBinder implements it). Shaped like an AIDL interface; the stub
 * answers asInterface with itself when the binder is local.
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
        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        /** The controller behind a binder from the same process, or null. */
        public static AccessibilityController asInterface(IBinder binder) {
            if (binder == null) return null;
            IInterface local = binder.queryLocalInterface(DESCRIPTOR);
            return local instanceof AccessibilityController ? (AccessibilityController) local : null;
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}

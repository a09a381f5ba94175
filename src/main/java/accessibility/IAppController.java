package accessibility;

import android.os.Bundle;
import android.os.IInterface;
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
}

package accessibility;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

import java.util.List;

import scanner.ScanResult;

/**
 * What the scanner service reports: the preview size, codes found, the end of a scan (timeout)
 * and camera errors. Shaped like an AIDL callback; within one process the stub is its own binder.
 */
public interface IScanCallback extends IInterface {
    void onProgress(int width, int height) throws RemoteException;

    void onDeviceFound(String content, String metadata) throws RemoteException;

    void onScanResults(List<ScanResult> results) throws RemoteException;

    void onScanFinished() throws RemoteException;

    void onScanStatus(int status) throws RemoteException;

    abstract class ScanCallbackStub extends Binder implements IScanCallback {
        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}

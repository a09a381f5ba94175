package pcg.talkbackplus.shortcut.record;

import android.graphics.Bitmap;
import android.os.RemoteException;
import android.util.Log;

import app.resources.ScreenCaptureCallbacks;
import screenshot.CaptureCallback;

/**
 * Forwards binder callbacks from the capture service to a local CaptureCallback; the parameter
 * order differs between the two onCaptureEnd signatures.
 */
public class CaptureCallbackAdapter extends ScreenCaptureCallbacks.Stub {
    public final ScreenCaptureImpl outer;
    public final CaptureCallback callback;

    public CaptureCallbackAdapter(ScreenCaptureImpl outer, CaptureCallback callback) {
        this.outer = outer;
        this.callback = callback;
    }

    @Override
    public void onSaveEnd(int result, String data) {
        Log.i(outer.logTag, "CAPTURE SAVED END:" + result);
        if (callback != null) {
            callback.onSaveEnd(result, data);
        }
    }

    @Override
    public void onCaptureEnd(Bitmap bitmap, int result, String data) throws RemoteException {
        // Runs on a binder thread, not the main thread.
        Log.i(outer.logTag, "CAPTURE END:" + result + " " + bitmap);
        if (callback != null) {
            callback.onCaptureEnd(result, data, bitmap);
        }
    }
}

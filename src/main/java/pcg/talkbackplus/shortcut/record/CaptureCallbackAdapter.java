/*
 * Adapts the capture service's binder callback interface to a local CaptureCallback, logging each
 * event under the owning ScreenCaptureImpl's log tag. Both entry points pass the result code and
 * message through unchanged; onResult carries no image, so the callback gets a null bitmap.
 */
package pcg.talkbackplus.shortcut.record;

import android.graphics.Bitmap;
import android.os.RemoteException;
import android.util.Log;

import app.resources.ScreenCaptureCallbacks;
import app.capture.CaptureCallback;

/**
 * Forwards binder callbacks from the capture service to a local CaptureCallback; the parameter
 * order differs between the two onCapture signatures.
 */
public class CaptureCallbackAdapter extends ScreenCaptureCallbacks.Stub {
    public final ScreenCaptureImpl outer;
    public final CaptureCallback callback;

    public CaptureCallbackAdapter(ScreenCaptureImpl outer, CaptureCallback callback) {
        this.outer = outer;
        this.callback = callback;
    }

    @Override
    public void onResult(int result, String data) {
        Log.i(outer.logTag, "CAPTURE SAVED END:" + result);
        // With a null callback, both methods only log and forward nothing.
        if (callback != null) {
            callback.onCapture(result, data, null);
        }
    }

    @Override
    public void onCapture(Bitmap bitmap, int result, String data) throws RemoteException {
        Log.i(outer.logTag, "CAPTURE END:" + result + " " + bitmap);
        if (callback != null) {
            callback.onCapture(result, data, bitmap);
        }
    }
}

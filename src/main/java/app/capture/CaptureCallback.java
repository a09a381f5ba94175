package app.capture;

import android.graphics.Bitmap;

/** Result of a screen capture: code 0 with the bitmap, or an error code and message. */
public interface CaptureCallback {
    void onCapture(int code, String message, Bitmap bitmap);
}

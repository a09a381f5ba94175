package screenshot;

import app.capture.CaptureCallback;

/** Takes a picture of the screen for the automation engine. */
public interface ScreenshotProvider {
    void capture(CaptureCallback callback);
}

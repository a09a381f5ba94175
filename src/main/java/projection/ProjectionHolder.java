package projection;

import android.hardware.display.VirtualDisplay;
import android.media.projection.MediaProjection;
import android.os.Handler;
import android.view.Surface;

/** Hands a granted media projection to a callback, which mirrors the screen into its own surface. */
public class ProjectionHolder {
    public final MediaProjection projection;

    public ProjectionHolder(MediaProjection projection) {
        this.projection = projection;
    }

    public VirtualDisplay createVirtualDisplay(String name, int width, int height, int dpi, int flags,
            Surface surface, VirtualDisplay.Callback callback, Handler handler) {
        // Android 14 refuses a virtual display until a projection callback is registered.
        projection.registerCallback(new MediaProjection.Callback() {
        }, handler);
        return projection.createVirtualDisplay(name, width, height, dpi, flags, surface, callback, handler);
    }
}

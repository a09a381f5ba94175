/*
 * Mirrors the screen into an ImageReader and keeps the most recent frame as a Bitmap. onStart
 * stores the ProjectionHolder and starts a thread that prepares a Looper, creates the Handler and
 * builds the reader and virtual display, so image callbacks run on that thread. Throttled frames
 * are converted and stored under the object lock for getLatestBitmap. width, height and density
 * are shared by the constructor, resizeDisplay and setupVirtualDisplay; onDestroy quits the looper
 * and releases the reader and display.
 */
package pcg.talkbackplus.shortcut.record;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.Image;
import android.media.ImageReader;
import android.os.Handler;
import android.os.Looper;

import projection.ProjectionCallback;
import projection.ProjectionHolder;

public class ScreenRecorder implements ProjectionCallback, ImageReader.OnImageAvailableListener {

    public Context context;
    public int width = 0;
    public int height = 0;
    public int density = 0;
    public ProjectionHolder displayFactory = null;
    public boolean started = false;

    public Thread thread;
    public Handler handler;
    public ImageReader imageReader;
    public VirtualDisplay virtualDisplay;
    public Bitmap latestBitmap;

    public long lastTimestamp = 0;

    public Runnable looperTask = new Runnable() {

        @Override
        public void run() {
            // Looper.prepare must precede building the Handler; if setup throws, the error is
            // swallowed but the loop still runs, leaving started false.
            Looper.prepare();
            try {
                ScreenRecorder.this.handler = new Handler(Looper.myLooper());
                setupVirtualDisplay();
            } catch (Exception ignored) {
            }
            // Blocks this thread until onDestroy quits the looper.
            Looper.loop();
        }
    };

    @Override
    public void onStart(ProjectionHolder displayFactory) {
        this.displayFactory = displayFactory;
        thread = new Thread() {
            @Override
            public void run() {
                looperTask.run();
            }
        };
        thread.start();
    }

    @Override
    public void onImageAvailable(ImageReader imageReader) {
        Image image = null;
        try {
            image = imageReader.acquireLatestImage();
            if (image == null) {
                return;
            }
            // 限制帧率约为每秒 15 帧
            if (image.getTimestamp() - lastTimestamp < 6.6666E07) {
                return;
            }
            lastTimestamp = image.getTimestamp();

            Image.Plane[] planes = image.getPlanes();
            setLatestBitmap(convertPlaneToBitmap(planes[0], width, height));
        } catch (Exception ignored) {

        } finally {
            // Every acquired image, dropped ones included, is closed here so it returns to the
            // reader, whose queue holds at most two.
            if (image != null) {
                image.close();
            }
        }
    }

    public final Bitmap convertPlaneToBitmap(Image.Plane plane, int width, int height) {
        // Row stride can exceed pixelStride × width because of padding, and copyPixelsFromBuffer
        // needs a bitmap matching the buffer; width 1080, pixelStride 4, rowStride 4352 gives
        // (4352 − 4320) / 4 + 1080 = 1088 columns, cropped back to 1080 on the next line.
        Bitmap bitmap = Bitmap.createBitmap((plane.getRowStride() -
                plane.getPixelStride() * width) / plane.getPixelStride() +
                width, height, Bitmap.Config.ARGB_8888);

        bitmap.copyPixelsFromBuffer(plane.getBuffer());
        bitmap = Bitmap.createBitmap(bitmap, 0, 0, width, height);
        return bitmap;
    }

    public synchronized Bitmap getLatestBitmap() {
        return latestBitmap;
    }

    public final synchronized void setLatestBitmap(Bitmap bitmap) {
        latestBitmap = bitmap;
    }

    public synchronized void setupVirtualDisplay() {
        int width = this.width;
        int height = this.height;
        int density = this.density;
        imageReader = ImageReader.newInstance(width, height, PixelFormat.RGBA_8888, 2);
        imageReader.setOnImageAvailableListener(this, handler);
        virtualDisplay = displayFactory.createVirtualDisplay("ShortcutScreenRecordTask-screen-capture",
                width, height, density, DisplayManager.VIRTUAL_DISPLAY_FLAG_PUBLIC,
                imageReader.getSurface(), null, null);
        started = true;
    }

    /**
     * New dimensions are stored even before anything is created, so a later setupVirtualDisplay
     * uses them; once running, the display is resized and a fresh reader of the new size replaces
     * the old one as its surface.
     */
    public synchronized void resizeDisplay(int width, int height, int density) {
        this.width = width;
        this.height = height;
        this.density = density;

        try {
            if (virtualDisplay == null || handler == null) {
                return;
            }
            // 先resize VirtualDisplay
            virtualDisplay.resize(width, height, density);

            // 再处理ImageReader
            if (imageReader != null) {
                imageReader.close();
                imageReader = ImageReader.newInstance(this.width, this.height, PixelFormat.RGBA_8888, 2);
                imageReader.setOnImageAvailableListener(this, handler);

                // 重新绑定Surface
                virtualDisplay.setSurface(imageReader.getSurface());
            }
        } catch (Exception ignored) {
        }
    }

    @Override
    public void onDestroy() {
        if (handler != null) {
            handler.getLooper().quit();
            handler = null;
        }
        if (imageReader != null) {
            imageReader.close();
            imageReader = null;
        }

        if (virtualDisplay != null) {
            virtualDisplay.release();
            virtualDisplay = null;
        }
    }

    public ScreenRecorder(Context context, int width, int height, int density) {
        this.context = context;
        this.width = width;
        this.height = height;
        this.density = density;
    }
}

/*
 * Static helpers for an accessibility service. They build and dispatch tap, long-press and
 * vertical swipe gestures, briefly show a small image overlay where a touch lands, and compute
 * screen sizes in pixels and in derived physical units. initResources fills the shared static
 * metric fields, the SoundPool and the service reference, so it must run before those fields are
 * read or before createOverlayParams picks its window type. Touch indicators are posted to the
 * main looper and removed by a delayed post on the same handler. Other helpers convert drawables
 * to bitmaps, list installed packages and read the wlan0 hardware address.
 */
package app.accessibility3;

import android.accessibilityservice.AccessibilityService;
import android.accessibilityservice.GestureDescription;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.SoundPool;
import android.os.Handler;
import android.os.Looper;
import android.speech.tts.UtteranceProgressListener;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;

import app.resources.IdRes2;
import app.resources.StyleRes;

import com.bumptech.glide.Glide;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Deque;
import java.util.Enumeration;
import java.util.LinkedList;

import pcg.talkbackplus.AssistantService;

public class GestureHelper {
    /**
     * Screen metrics in pixels and derived units, all filled by initResources and zero until it
     * runs.
     */
    public static float screenHeightCm;
    public static float screenHeightPx;
    public static float screenWidthCm;
    public static float screenWidthPx;
    public static float statusBarHeightCm;
    public static float statusBarHeightPx;
    public static float navBarHeightCm;
    public static float navBarHeightPx;
    /**
     * Created once by initResources and loaded with nine sounds; later calls reuse the same pool.
     */
    public static SoundPool soundPool;
    /**
     * Set by initResources only when it receives an AssistantService; createOverlayParams tests it
     * to choose the overlay window type.
     */
    public static AssistantService service;
    public static float xdpi;
    public static float ydpi;

    public final static Integer lock = 0;
    public static boolean speaking = false;

    /**
     * When false, showTouchIndicator returns at once, so gestures still run but no overlay
     * appears.
     */
    public static boolean enabled = true;

    public static void setEnabled(boolean enabled) {
        GestureHelper.enabled = enabled;
    }

    /**
     * Clears the speaking flag when an utterance finishes or fails; onStart leaves it unchanged,
     * and nothing here sets it back to true.
     */
    public static UtteranceProgressListener speechListener = new UtteranceProgressListener() {
        @Override
        public void onDone(String utteranceId) {
            speaking = false;
        }

        @Override
        public void onError(String utteranceId) {
            speaking = false;
        }

        @Override
        public void onStart(String utteranceId) {
        }
    };
    public static Deque<String> pendingTexts = new LinkedList<>();
    /**
     * Handler that disables the running AssistantService on any uncaught exception; see
     * onUncaughtException.
     */
    public static Thread.UncaughtExceptionHandler uncaughtHandler = GestureHelper::onUncaughtException;


    public static long lastTouchTime = -1L;

    public static void ignoreSpeech(String text) {
    }

    /**
     * Ignores endX and endY: the stroke runs from the start point one pixel upward, so the path is
     * not a bare moveTo, and it lasts at least 50 ms, so a requested 20 ms becomes 50 ms while
     * performTap's 100 ms is kept.
     */
    public static GestureDescription buildClickGesture(float startX, float startY, float endX, float endY, long duration) {
        Path path = new Path();
        path.moveTo(startX, startY);
        path.lineTo(startX, startY - 1.0f);
        GestureDescription.StrokeDescription strokeDescription = new GestureDescription.StrokeDescription(path, 0L, Math.max(50L, duration));
        GestureDescription.Builder builder = new GestureDescription.Builder();
        builder.addStroke(strokeDescription);
        return builder.build();
    }

    /**
     * Clamps the hold time to at least 1000 ms, so 500 becomes 1000 and 1500 stays 1500; the
     * gesture is then the same one-pixel stroke as a click.
     */
    public static GestureDescription buildLongPressGesture(float startX, float startY, float endX, float endY, long duration) {
        long pressDuration;
        if (duration > 1000L) {
            pressDuration = duration;
        } else {
            pressDuration = 1000L;
        }
        return buildClickGesture(startX, startY, endX, endY, pressDuration);
    }

    /**
     * A vertical swipe at x from fromY to toY, lasting 300 ms.
     */
    public static GestureDescription buildSwipeGesture(float x, float fromY, float toY) {
        Path path = new Path();
        path.moveTo(x, fromY);
        path.lineTo(x, toY);
        // A single stroke starting at time 0; screen y grows downward, so fromY smaller than toY
        // moves the finger down.
        GestureDescription.StrokeDescription strokeDescription = new GestureDescription.StrokeDescription(path, 0L, 300L);
        GestureDescription.Builder builder = new GestureDescription.Builder();
        builder.addStroke(strokeDescription);
        return builder.build();
    }

    public static Drawable bitmapToDrawable(Context context, Bitmap bitmap) {
        return new BitmapDrawable(context.getResources(), bitmap);
    }

    /**
     * Returns early when indicators are disabled; otherwise posts the overlay work to the main
     * looper and passes the same handler on, so both adding and the later removal run on the main
     * thread.
     */
    public static void showTouchIndicator(AccessibilityService accessibilityService, int x, int y, long duration) {
        if (!enabled) {
            return;
        }
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(() -> addTouchIndicatorView(accessibilityService, x, y, handler, duration));
    }

    /**
     * Builds a fixed-size overlay window anchored at the top-left, so x and y set later are pixel
     * offsets from that corner; the type is the accessibility overlay when the static service is
     * set and an application overlay otherwise.
     */
    public static WindowManager.LayoutParams createOverlayParams(Context context, int width, int height) {
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics displayMetrics = new DisplayMetrics();
        windowManager.getDefaultDisplay().getRealMetrics(displayMetrics);
        WindowManager.LayoutParams params = new WindowManager.LayoutParams(service instanceof AccessibilityService ? WindowManager.LayoutParams.TYPE_ACCESSIBILITY_OVERLAY : WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                824,
                PixelFormat.TRANSPARENT);
        params.width = width;
        params.height = height;
        params.gravity = Gravity.TOP | Gravity.LEFT;
        return params;
    }

    /**
     * Rounds to nearest by adding 0.5 before truncating: 10 dp at density 2.75 is 27.5, plus 0.5
     * gives 28.
     */
    public static int dpToPx(Context context, float dp) {
        float density = context.getResources().getDisplayMetrics().density;
        return (int) ((dp * density) + 0.5f);
    }

    /**
     * Dividing by 0.03937008 equals multiplying by 25.4; callers pass pixels already divided by
     * dpi, so 1080 px at 420 dpi gives 2.571, then about 65.3.
     */
    public static float pxToCm(float px) {
        return px / 0.03937008f;
    }

    /**
     * Shows a 100 ms indicator only when asked, then dispatches a 100 ms click at the point; the
     * result says whether the system accepted the gesture for dispatch, not whether it completed.
     */
    public static boolean performTap(AccessibilityService accessibilityService, float x, float y, boolean displayIndicator) {
        // The callbacks only call their superclass methods; with a null handler they are delivered
        // on the main thread.
        AccessibilityService.GestureResultCallback callback = new AccessibilityService.GestureResultCallback() {
            @Override
            public void onCancelled(GestureDescription gestureDescription) {
                super.onCancelled(gestureDescription);
            }

            @Override
            public void onCompleted(GestureDescription gestureDescription) {
                super.onCompleted(gestureDescription);
            }
        };
        if (displayIndicator) {
            showTouchIndicator(accessibilityService, (int) x, (int) y, 100L);
        }
        return accessibilityService.dispatchGesture(buildClickGesture(x - 1.0f, y, x + 1.0f, y, 100L), callback, null);
    }

    /**
     * Unlike performTap, always shows the indicator, for the requested duration, while the gesture
     * holds at least 1000 ms; with 300 ms the overlay goes after 300 ms but the press lasts 1000
     * ms.
     */
    public static boolean performLongPress(AccessibilityService accessibilityService, float x, float y, long duration) {
        AccessibilityService.GestureResultCallback callback = new AccessibilityService.GestureResultCallback() {
            @Override
            public void onCancelled(GestureDescription gestureDescription) {
                super.onCancelled(gestureDescription);
            }

            @Override
            public void onCompleted(GestureDescription gestureDescription) {
                super.onCompleted(gestureDescription);
            }
        };
        showTouchIndicator(accessibilityService, (int) x, (int) y, duration);
        return accessibilityService.dispatchGesture(buildLongPressGesture(x - 1.0f, y, x + 1.0f, y, duration), callback, null);
    }

    /**
     * Dispatches a 300 ms vertical swipe at column x, with no indicator.
     */
    public static boolean performSwipe(AccessibilityService accessibilityService, float x, float y1, float y2) {
        AccessibilityService.GestureResultCallback callback = new AccessibilityService.GestureResultCallback() {
            @Override
            public void onCancelled(GestureDescription gestureDescription) {
                super.onCancelled(gestureDescription);
            }

            @Override
            public void onCompleted(GestureDescription gestureDescription) {
                super.onCompleted(gestureDescription);
            }
        };
        return accessibilityService.dispatchGesture(buildSwipeGesture(x, y1, y2), callback, null);
    }

    /**
     * A BitmapDrawable that already holds a bitmap returns that bitmap itself; any other drawable
     * is drawn into a new ARGB_8888 bitmap of its intrinsic size.
     */
    public static Bitmap drawableToBitmap(Drawable drawable) {
        Bitmap bitmap;
        if (drawable instanceof BitmapDrawable && ((BitmapDrawable) drawable).getBitmap() != null) {
            return ((BitmapDrawable) drawable).getBitmap();
        }
        // Drawables without an intrinsic size report zero or negative values, which createBitmap
        // would reject, so a 1x1 bitmap is used.
        if (drawable.getIntrinsicWidth() <= 0 || drawable.getIntrinsicHeight() <= 0) {
            bitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
        } else {
            bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
        }
        Canvas canvas = new Canvas(bitmap);
        // Sets the bounds to fill the canvas; this changes the bounds of the drawable passed in.
        drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        drawable.draw(canvas);
        return bitmap;
    }

    /**
     * Loads every icon and label before the filter runs, so system apps that end up skipped still
     * cost an icon conversion; summary holds the package name and key the versionName.
     */
    public static ArrayList<PreviewInfo> listInstalledApps(Context context, boolean skipSystemApps) {
        ArrayList<PreviewInfo> arrayList = new ArrayList<>();
        PackageManager packageManager = context.getPackageManager();
        for (PackageInfo packageInfo : packageManager.getInstalledPackages(0)) {
            PreviewInfo previewInfo = new PreviewInfo();
            previewInfo.thumbnail = drawableToBitmap(packageInfo.applicationInfo.loadIcon(packageManager));
            previewInfo.label = packageManager.getApplicationLabel(packageInfo.applicationInfo).toString();
            previewInfo.summary = packageInfo.applicationInfo.packageName;
            previewInfo.key = packageInfo.versionName;
            // when skipSystemApps is set, system apps are skipped
            if ((packageInfo.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) == 0 || !skipSystemApps) {
                arrayList.add(previewInfo);
            }
        }
        return arrayList;
    }

    /**
     * Disables the running AssistantService when there is one; the exception is neither logged nor
     * passed to another handler.
     */
    public static void onUncaughtException(Thread thread, Throwable th) {
        if (AssistantService.getInstance() != null) {
            AssistantService.getInstance().disableSelf();
        }
    }

    /**
     * Can be called repeatedly: the service and the SoundPool are set only under their conditions,
     * but the screen metrics are recomputed on every call.
     */
    public static void initResources(Context context) {
        if (context instanceof AssistantService) {
            service = (AssistantService) context;
        }
        if (soundPool == null) {
            soundPool = new SoundPool.Builder().build();
            soundPool.load(context, StyleRes.style17, 1);
            soundPool.load(context, StyleRes.style18, 1);
            soundPool.load(context, StyleRes.style9, 1);
            soundPool.load(context, StyleRes.style14, 1);
            soundPool.load(context, StyleRes.style6, 1);
            soundPool.load(context, StyleRes.style11, 1);
            soundPool.load(context, StyleRes.style10, 1);
            soundPool.load(context, StyleRes.style12, 1);
            soundPool.load(context, StyleRes.style13, 1);
        }
        Point point = new Point();
        ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getRealSize(point);
        screenHeightPx = point.y;
        screenWidthPx = point.x;
        DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
        // The dpi values are read before the conversions below, which divide pixel counts by them.
        xdpi = displayMetrics.xdpi;
        ydpi = displayMetrics.ydpi;
        navBarHeightPx = getNavigationBarHeight(context);
        // Pixels over dpi gives inches, which pxToCm then scales: a 126 px navigation bar at 420
        // ydpi is 0.3 inches, then 7.62.
        navBarHeightCm = pxToCm(navBarHeightPx / ydpi);
        screenWidthCm = pxToCm(screenWidthPx / xdpi);
        screenHeightCm = pxToCm(screenHeightPx / ydpi);
        statusBarHeightPx = getStatusBarHeight(context);
        statusBarHeightCm = pxToCm(statusBarHeightPx / ydpi);
    }

    /**
     * Returns the logical density scale factor of the default display.
     */
    public static float getScreenDensity(Context context) {
        DisplayMetrics displayMetrics = new DisplayMetrics();
        ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getMetrics(displayMetrics);
        return displayMetrics.density;
    }

    /**
     * Full physical height in pixels including system bars, read fresh on each call rather than
     * from screenHeightPx.
     */
    public static int getScreenHeight(Context context) {
        DisplayMetrics displayMetrics = new DisplayMetrics();
        ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getRealMetrics(displayMetrics);
        return displayMetrics.heightPixels;
    }

    public static int getScreenWidth(Context context) {
        DisplayMetrics displayMetrics = new DisplayMetrics();
        ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getRealMetrics(displayMetrics);
        return displayMetrics.widthPixels;
    }

    /**
     * Looks up the platform's status bar dimension by name; getIdentifier returns 0 when the name
     * is absent, so the height falls back to 0.
     */
    public static int getStatusBarHeight(Context context) {
        int identifier = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
        return identifier > 0 ? context.getResources().getDimensionPixelSize(identifier) : 0;
    }

    /**
     * Same lookup as getStatusBarHeight, for the navigation bar dimension, with 0 when it is
     * absent.
     */
    public static int getNavigationBarHeight(Context context) {
        int identifier = context.getResources().getIdentifier("navigation_bar_height", "dimen", "android");
        return identifier > 0 ? context.getResources().getDimensionPixelSize(identifier) : 0;
    }

    /**
     * Removes the overlay only while it is still attached and swallows any exception, so a delayed
     * removal after the window is gone does nothing.
     */
    public static void removeViewSafely(ImageView imageView, WindowManager windowManager) {
        try {
            if (imageView.isAttachedToWindow()) {
                windowManager.removeView(imageView);
            }
        } catch (Exception unused) {
        }
    }

    /**
     * Formats every interface's hardware address but returns only the one named wlan0; returns
     * null when no such interface has an address or when the interfaces cannot be listed.
     */
    public static String getWifiMacAddress() {
        try {
            Enumeration<NetworkInterface> networkInterfaces = NetworkInterface.getNetworkInterfaces();
            while (networkInterfaces.hasMoreElements()) {
                NetworkInterface nextElement = networkInterfaces.nextElement();
                byte[] hardwareAddress = nextElement.getHardwareAddress();
                if (hardwareAddress != null && hardwareAddress.length != 0) {
                    StringBuilder sb = new StringBuilder();
                    for (byte b : hardwareAddress) {
                        // %02X prints a byte as two uppercase hex digits, negative bytes as their
                        // unsigned value, so -86 becomes AA; each is followed by a colon.
                        sb.append(String.format("%02X:", Byte.valueOf(b)));
                    }
                    if (sb.length() > 0) {
                        // Drops the trailing colon, so two bytes give AA:0B rather than AA:0B:
                        // with a colon at the end.
                        sb.deleteCharAt(sb.length() - 1);
                    }
                    String macAddress = sb.toString();
                    if (nextElement.getName().equals("wlan0")) {
                        return macAddress;
                    }
                }
            }
        } catch (SocketException unused) {
        }
        return null;
    }

    /**
     * Runs on the main looper through showTouchIndicator: adds a 50x50 overlay centred on the
     * touch point and schedules its removal; any failure is swallowed, so the indicator never
     * interrupts the gesture path.
     */
    public static void addTouchIndicatorView(final AccessibilityService accessibilityService, final int x, final int y, final Handler handler, final long duration) {
        try {
            final ImageView imageView = new ImageView(accessibilityService);
            imageView.setVisibility(View.VISIBLE);
            Glide.with(imageView).load(IdRes2.id136).into(imageView);
            WindowManager.LayoutParams createOverlayParams = createOverlayParams(accessibilityService, 50, 50);
            // Offsets by half the 50 px size to centre the image: a touch at 540, 1200 places the
            // window at 515, 1175.
            createOverlayParams.x = x - 25;
            createOverlayParams.y = y - 25;
            WindowManager windowManager = (WindowManager) accessibilityService.getSystemService(Context.WINDOW_SERVICE);
            windowManager.addView(imageView, createOverlayParams);
            // Removal goes through the same main-looper handler; a duration under 50 ms still
            // keeps the indicator for 50 ms.
            handler.postDelayed(() -> removeViewSafely(imageView, windowManager), Math.max(50L, duration));
        } catch (Exception unused) {
        }
    }
}

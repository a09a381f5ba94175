package app.util;

import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.LruCache;
import android.widget.ImageView;

import java.io.File;
import java.io.FileOutputStream;

/**
 * ImageLoader2's loading, plus installed apps' icons: looked up in the package manager and kept
 * as bitmaps in memory and in the cache folder (app_icons/PACKAGE.png).
 */
public class ImageLoader extends ImageLoader2 {

    private static final LruCache<String, Bitmap> ICONS = new LruCache<>(64);

    private static File iconFile(Context context, String packageName) {
        return new File(new File(context.getCacheDir(), "app_icons"), packageName + ".png");
    }

    public static Bitmap getCachedIcon(Context context, String packageName) {
        if (packageName == null) return null;
        Bitmap bitmap = ICONS.get(packageName);
        if (bitmap == null) {
            File file = iconFile(context, packageName);
            if (file.isFile()) {
                bitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
                if (bitmap != null) ICONS.put(packageName, bitmap);
            }
        }
        return bitmap;
    }

    public static void cacheIcon(Context context, String packageName, Bitmap bitmap) {
        if (packageName == null || bitmap == null) return;
        ICONS.put(packageName, bitmap);
        File file = iconFile(context, packageName);
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (Exception ignored) {
            // the memory copy still serves this run
        }
    }

    /** The app's icon, or null when the package is not installed. */
    public static Drawable loadAppIcon(PackageManager pm, String packageName) {
        return loadAppIconDrawable(pm, packageName);
    }

    public static Drawable loadAppIconDrawable(PackageManager pm, String packageName) {
        if (pm == null || packageName == null) return null;
        try {
            return pm.getApplicationIcon(packageName);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    public static Bitmap loadAppIconBitmap(String packageName, PackageManager pm) {
        Drawable d = loadAppIconDrawable(pm, packageName);
        if (d == null) return null;
        if (d instanceof BitmapDrawable && ((BitmapDrawable) d).getBitmap() != null) {
            return ((BitmapDrawable) d).getBitmap();
        }
        int w = Math.max(1, d.getIntrinsicWidth());
        int h = Math.max(1, d.getIntrinsicHeight());
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        d.setBounds(0, 0, w, h);
        d.draw(canvas);
        return bitmap;
    }

    public static void loadAppIcon(PackageManager pm, String packageName, ImageView view) {
        getInstance().loadDrawable(loadAppIconDrawable(pm, packageName), view);
    }

    /** Shows the cached icon when there is one, else the package manager's (and caches it). */
    public static void loadAppIcon(Context context, String packageName, ImageView view) {
        Bitmap cached = getCachedIcon(context, packageName);
        if (cached == null) {
            cached = loadAppIconBitmap(packageName, context.getPackageManager());
            if (cached != null) cacheIcon(context, packageName, cached);
        }
        getInstance().loadBitmap(cached, view);
    }
}

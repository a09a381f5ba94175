package app.util;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.Base64;
import android.widget.ImageView;

import androidx.annotation.Nullable;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.bumptech.glide.signature.ObjectKey;
import com.velsatro.model.UserInfo;

import app.api.ApiClient;
import app.resources.IdRes2;
import app.service.AccountManager;

import java.io.File;
import java.util.function.Supplier;

/**
 * Puts images into ImageViews through Glide: bitmaps, drawables, resources, files, URLs and base64
 * strings. The "Transformed" and "Circle" forms crop the image to a circle. A fallback supplier,
 * where given, gives the bitmap shown when a URL does not load.
 */
public class ImageLoader2 {

    private static volatile ImageLoader2 instance;

    public static ImageLoader2 getInstance() {
        if (instance == null) {
            synchronized (ImageLoader2.class) {
                if (instance == null) {
                    instance = new ImageLoader2();
                }
            }
        }
        return instance;
    }

    /**
     * What Glide is to load for a string: a URL, a file path or a data: URI as it is, other text
     * as plain base64 image bytes; null when the string is empty or not base64.
     */
    static Object source(String urlOrBase64) {
        if (TextUtils.isEmpty(urlOrBase64)) return null;
        String s = urlOrBase64.trim();
        if (s.startsWith("http://") || s.startsWith("https://") || s.startsWith("data:")
                || s.startsWith("file:") || s.startsWith("content:")
                || (s.startsWith("/") && !s.startsWith("/9j/"))) {
            return s;
        }
        try {
            return Base64.decode(s, Base64.DEFAULT);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    private RequestBuilder<Drawable> with(ImageView view, Object model, boolean circle) {
        RequestBuilder<Drawable> request = Glide.with(view).load(model);
        return circle ? request.circleCrop() : request;
    }

    private void show(ImageView view, Object model, boolean circle) {
        if (view == null) return;
        if (model == null) {
            Glide.with(view).clear(view);
            view.setImageDrawable(null);
            return;
        }
        with(view, model, circle).into(view);
    }

    private void showWithFallback(String url, ImageView view, int placeholder,
                                  @Nullable Supplier<Bitmap> fallback, boolean circle) {
        if (view == null) return;
        Object model = source(url);
        if (model == null) {
            showFallback(view, placeholder, fallback, circle);
            return;
        }
        RequestBuilder<Drawable> request = with(view, model, circle);
        if (placeholder != 0) {
            request = request.placeholder(placeholder);
        }
        request.listener(new RequestListener<Drawable>() {
            @Override
            public boolean onLoadFailed(@Nullable GlideException e, Object m, Target<Drawable> target, boolean first) {
                view.post(() -> showFallback(view, placeholder, fallback, circle));
                return true;
            }

            @Override
            public boolean onResourceReady(Drawable resource, Object m, Target<Drawable> target, DataSource source, boolean first) {
                return false;
            }
        }).into(view);
    }

    private void showFallback(ImageView view, int placeholder, @Nullable Supplier<Bitmap> fallback, boolean circle) {
        Bitmap bitmap = fallback == null ? null : fallback.get();
        if (bitmap != null) {
            show(view, bitmap, circle);
        } else if (placeholder != 0) {
            show(view, placeholder, circle);
        }
    }

    public void loadBitmap(Bitmap bitmap, ImageView view) {
        show(view, bitmap, false);
    }

    public void loadBitmapTransformed(Bitmap bitmap, ImageView view) {
        show(view, bitmap, true);
    }

    public void loadCircleBitmap(Bitmap bitmap, ImageView view) {
        show(view, bitmap, true);
    }

    public void loadDrawable(Drawable drawable, ImageView view) {
        show(view, drawable, false);
    }

    public void loadDrawableTransformed(Drawable drawable, ImageView view) {
        show(view, drawable, true);
    }

    public void loadCircleDrawable(Drawable drawable, ImageView view) {
        show(view, drawable, true);
    }

    public void loadFile(File file, ImageView view) {
        show(view, file, false);
    }

    public void loadFileTransformed(File file, ImageView view) {
        show(view, file, true);
    }

    public void loadCircleFile(File file, ImageView view) {
        show(view, file, true);
    }

    /** For files rewritten under the same name: neither cache keeps the old picture. */
    public void loadFileWithoutCache(File file, ImageView view) {
        if (view == null) return;
        if (file == null) {
            show(view, null, false);
            return;
        }
        with(view, file, false).skipMemoryCache(true).diskCacheStrategy(DiskCacheStrategy.NONE).into(view);
    }

    public void loadPhoto(File photo, ImageView view) {
        loadFileWithoutCache(photo, view);
    }

    public void loadRes(int resId, ImageView view) {
        show(view, resId, false);
    }

    public void loadResource(int resId, ImageView view) {
        show(view, resId, false);
    }

    public void loadCircleRes(int resId, ImageView view) {
        show(view, resId, true);
    }

    /** Loads only a set resource id (not 0); the view keeps what it shows otherwise. */
    public void loadResourceIfValid(int resId, ImageView view) {
        if (resId != 0) {
            show(view, resId, false);
        }
    }

    public void loadUrlOrBase64(String urlOrBase64, ImageView view) {
        show(view, source(urlOrBase64), false);
    }

    public void loadUrlTransformed(String urlOrBase64, ImageView view) {
        show(view, source(urlOrBase64), true);
    }

    public void loadCircleBase64(String base64, ImageView view) {
        show(view, source(base64), true);
    }

    public void loadCircleUrl(String url, ImageView view, @Nullable Supplier<Bitmap> fallback) {
        showWithFallback(url, view, 0, fallback, true);
    }

    public void loadUrlTransformedWithProvider(String url, ImageView view, @Nullable Supplier<Bitmap> fallback) {
        showWithFallback(url, view, 0, fallback, true);
    }

    public void load(String urlOrBase64, ImageView view, int placeholder, @Nullable Supplier<Bitmap> fallback) {
        showWithFallback(urlOrBase64, view, placeholder, fallback, false);
    }

    public void loadWithFallback(String urlOrBase64, ImageView view, int placeholder, @Nullable Supplier<Bitmap> fallback) {
        showWithFallback(urlOrBase64, view, placeholder, fallback, false);
    }

    public void loadWithFallbackTransformed(String urlOrBase64, ImageView view, int placeholder, @Nullable Supplier<Bitmap> fallback) {
        showWithFallback(urlOrBase64, view, placeholder, fallback, true);
    }

    /**
     * The signed-in account's portrait (the server file named by its portrait md5), cropped to a
     * circle and cached under key: a new key loads it again. The default avatar shows without one.
     */
    public void loadAccountPortrait(String key, ImageView view) {
        UserInfo info = new AccountManager(view.getContext()).readStoredAccount();
        if (info == null || TextUtils.isEmpty(info.getPortraitMd5())) {
            show(view, IdRes2.defaultAvatar, true);
            return;
        }
        with(view, ApiClient.getInstance().getBaseUrl() + "/web/ai_assistant/portrait/v1/get?file_uuid="
                + info.getPortraitMd5(), true).signature(new ObjectKey(String.valueOf(key)))
                .placeholder(IdRes2.defaultAvatar).error(IdRes2.defaultAvatar).into(view);
    }
}

package drawable;

import android.graphics.drawable.Drawable;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.bumptech.glide.load.engine.Resource;

/**
 * A resource that wraps a drawable.
 */

public final class DrawableResource extends BaseDrawableResource<Drawable> {
    public DrawableResource(Drawable drawable) {
        super(drawable);
    }

    /**
     * Returns a new {@link Resource} wrapping the given {@link Drawable} if it is not null and null if the given {@link
     * Drawable} is null.
     *
     * @param drawable A Drawable.
     */
    @Nullable
    public static Resource<Drawable> of(@Nullable Drawable drawable) {
        if (drawable != null) {
            return new DrawableResource(drawable);
        } else {
            return null;
        }
    }

    @Override
    public int getSize() {
        // Estimates four bytes per pixel: 100 x 50 gives 20000. A missing intrinsic size of -1 can
        // make the product zero or negative, so the floor of 1 applies.
        return Math.max(1, drawable.getIntrinsicWidth() * drawable.getIntrinsicHeight() * 4);
    }

    @Override
    public void recycle() {
        // Do nothing.
    }

    @NonNull
    @Override
    public Class<Drawable> getResourceClass() {
        // The runtime class of the wrapped drawable, narrowed by an unchecked cast.
        return (Class<Drawable>) drawable.getClass();
    }
}

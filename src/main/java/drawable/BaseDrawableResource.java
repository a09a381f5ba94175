/*
 * Wraps a non-null drawable as a Glide resource. get gives each caller a new drawable built from
 * the drawable's constant state, and initialize prepares the backing bitmap for drawing before
 * first use.
 */
package drawable;

import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import androidx.annotation.NonNull;

import listener.Preconditions;

import com.bumptech.glide.load.resource.gif.GifDrawable;

import com.bumptech.glide.load.engine.Initializable;
import com.bumptech.glide.load.engine.Resource;

/**
 * A resource that wraps a drawable.
 *
 * @param <T> The type of {@link Drawable} being wrapped.
 */
public abstract class BaseDrawableResource<T extends Drawable> implements Resource<T>, Initializable {
    public final T drawable;

    public BaseDrawableResource(T drawable) {
        this.drawable = Preconditions.checkNotNull(drawable);
    }

    @NonNull
    @Override
    @SuppressWarnings("unchecked")
    public final T get() {
        // A drawable without constant state cannot be copied, so the wrapped instance itself is
        // returned and is shared by every caller.
        Drawable.ConstantState constantState = drawable.getConstantState();
        if (constantState == null) {
            return drawable;
        } else {
            return (T) constantState.newDrawable();
        }
    }

    @Override
    public void initialize() {
        if (drawable instanceof BitmapDrawable) {
            ((BitmapDrawable) drawable).getBitmap().prepareToDraw();
        } else if (drawable instanceof GifDrawable) {
            ((GifDrawable) drawable).getFirstFrame().prepareToDraw();
        }
    }
}

/*
 * Decodes any drawable by wrapping it unchanged in a resource, since handles accepts every source.
 */
package drawable;

import android.graphics.drawable.Drawable;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.bumptech.glide.load.Options;
import com.bumptech.glide.load.ResourceDecoder;

import com.bumptech.glide.load.engine.Resource;

/** A {@link ResourceDecoder} that wraps any {@link Drawable} object in a {@link Resource}. */
public class DrawableDecoder implements ResourceDecoder<Drawable, Drawable> {
    @Override
    public boolean handles(@NonNull Drawable source, @NonNull Options options) {
        return true;
    }

    @Nullable
    @Override
    public Resource<Drawable> decode(@NonNull Drawable source, int width, int height, @NonNull Options options) {
        // Width, height and options are ignored, so the drawable keeps its own intrinsic size.
        return DrawableResource.of(source);
    }
}

package app.transcode;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.bumptech.glide.load.Options;

import com.bumptech.glide.load.engine.Resource;

/**
 * A transcoder that does not transform resources.
 *
 * @param <Z> The type of the resource to take as input and return unmodified as output.
 */
public class IdentityTranscoder<Z> implements ResourceTranscoder<Z, Z> {
    /**
     * One shared instance serves every type, since transcode keeps no state.
     */
    public static final IdentityTranscoder<?> IDENTITY = new IdentityTranscoder<>();

    @SuppressWarnings("unchecked")
    public static <Z> ResourceTranscoder<Z, Z> identity() {
        return (ResourceTranscoder<Z, Z>) IDENTITY;
    }

    @Nullable
    @SuppressWarnings("unchecked")
    @Override
    public Resource<Z> transcode(@NonNull Resource<Z> toTranscode, @NonNull Options options) {
        // Returns the very same resource, so recycling it stays the caller's job.
        return toTranscode;
    }
}

package app.transcode;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.bumptech.glide.load.Options;

import com.bumptech.glide.load.engine.Resource;

/**
 * An interface for converting one type of resource to another.
 *
 * @param <Z> The type of the input resource.
 * @param <R> The type of the output resource.
 */
public interface ResourceTranscoder<Z, R> {
    /**
     * Returns a resource containing the transcoded data from the input resource or null if
     * transcoding failed.
     *
     * @param toTranscode The resource to transcode.
     * @param options     The set of options to apply when transcoding.
     */
    @Nullable
    Resource<R> transcode(@NonNull Resource<Z> toTranscode, @NonNull Options options);
}

package app.transcode;

import androidx.annotation.NonNull;

import java.util.ArrayList;
import java.util.List;

/**
 * Entries are kept in registration order and searched first to last, so the earliest matching
 * registration wins.
 */
public class TranscoderRegistry {
    public final List<Entry<?, ?>> transcoders = new ArrayList<>();

    @NonNull
    @SuppressWarnings("unchecked")
    public synchronized <Z, R> ResourceTranscoder<Z, R> getTranscoder(
            @NonNull Class<Z> resourceClass, @NonNull Class<R> transcodeClass) {
        // A resource that is already of the target type goes through the identity transcoder, even
        // when a transcoder is registered for the pair.
        if (transcodeClass.isAssignableFrom(resourceClass)) {
            return (ResourceTranscoder<Z, R>) IdentityTranscoder.identity();
        }
        for (Entry<?, ?> entry : transcoders) {
            if (entry.matches(resourceClass, transcodeClass)) {
                return (ResourceTranscoder<Z, R>) entry.transcoder;
            }
        }

        // Never returns null: an unsupported pair is an error.
        throw new IllegalArgumentException(
                "No transcoder registered to transcode from " + resourceClass + " to "
                        + transcodeClass);
    }

    /**
     * Returns a list holding {@code transcodeClass} once if {@code resourceClass} is already
     * assignable to it, otherwise once for every registered transcoder that matches both classes.
     *
     * @param resourceClass  The class of the resource to transcode.
     * @param transcodeClass The class to transcode into.
     * @param <Z>            The type of data that will be transcoded to {@code transcodeClass}.
     * @param <R>            The type of data to transcode to.
     */
    @NonNull
    @SuppressWarnings("unchecked")
    public synchronized <Z, R> List<Class<R>> getTranscodeClasses(
            @NonNull Class<Z> resourceClass, @NonNull Class<R> transcodeClass) {
        List<Class<R>> transcodeClasses = new ArrayList<>();
        if (transcodeClass.isAssignableFrom(resourceClass)) {
            transcodeClasses.add(transcodeClass);
            return transcodeClasses;
        }
        for (Entry<?, ?> entry : transcoders) {
            if (entry.matches(resourceClass, transcodeClass)) {
                // Adds the requested class, not entry.toClass, so every element is the same class.
                // An empty list means no transcoder applies.
                transcodeClasses.add(transcodeClass);
            }
        }
        return transcodeClasses;
    }

    public synchronized <Z, R> void register(
            @NonNull Class<Z> fromClass,
            @NonNull Class<R> toClass,
            @NonNull ResourceTranscoder<Z, R> transcoder) {
        transcoders.add(new Entry<>(fromClass, toClass, transcoder));
    }

    public static final class Entry<Z, R> {
        public final Class<Z> fromClass;
        public final Class<R> toClass;
        public final ResourceTranscoder<Z, R> transcoder;

        public Entry(
                @NonNull Class<Z> fromClass,
                @NonNull Class<R> toClass,
                @NonNull ResourceTranscoder<Z, R> transcoder) {
            this.fromClass = fromClass;
            this.toClass = toClass;
            this.transcoder = transcoder;
        }

        public boolean matches(@NonNull Class<?> resourceClass, @NonNull Class<?> transcodeClass) {
            // Example: an entry from Bitmap to BitmapDrawable matches a request from Bitmap to
            // Drawable, since Drawable accepts BitmapDrawable.
            return fromClass.isAssignableFrom(resourceClass) && transcodeClass.isAssignableFrom(
                    toClass);
        }
    }
}

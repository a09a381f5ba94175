/*
 * Wraps a Bitmap resource as a BitmapDrawable resource bound to the given Resources, without
 * copying pixels.
 */
package app.transcode;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import listener.Preconditions;

import com.bumptech.glide.load.Options;

import com.bumptech.glide.load.engine.Resource;

import com.bumptech.glide.load.resource.bitmap.LazyBitmapDrawableResource;

/**
 * An {@link ResourceTranscoder} that converts {@link Bitmap}s into
 * {@link BitmapDrawable}s.
 */
public class BitmapDrawableTranscoder implements ResourceTranscoder<Bitmap, BitmapDrawable> {

    public final Resources resources;

    public BitmapDrawableTranscoder(@NonNull Resources resources) {
        // A null Resources fails here, at construction, instead of later when a drawable is built.
        this.resources = Preconditions.checkNotNull(resources);
    }

    @Nullable
    @Override
    public Resource<BitmapDrawable> transcode(
            @NonNull Resource<Bitmap> toTranscode, @NonNull Options options) {
        // LazyBitmapDrawableResource keeps the original bitmap resource and creates the drawable
        // when get is called.
        return LazyBitmapDrawableResource.obtain(resources, toTranscode);
    }
}

/*
 * Turns a Drawable resource into bytes by dispatching on its runtime type. A BitmapDrawable goes
 * to bitmapTranscoder and a GifDrawable to gifTranscoder; any other drawable gives null, the
 * contract's failure result. bitmapPool only backs the BitmapResource built in the bitmap branch.
 */
package app.transcode;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.bumptech.glide.load.resource.gif.GifDrawable;

import com.bumptech.glide.load.Options;

import com.bumptech.glide.load.engine.Resource;

import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;

import com.bumptech.glide.load.resource.bitmap.BitmapResource;

public final class DrawableBytesTranscoder implements ResourceTranscoder<Drawable, byte[]> {

    public final BitmapPool bitmapPool;
    public final ResourceTranscoder<Bitmap, byte[]> bitmapTranscoder;
    public final ResourceTranscoder<GifDrawable, byte[]> gifTranscoder;

    public DrawableBytesTranscoder(
            @NonNull BitmapPool bitmapPool,
            @NonNull ResourceTranscoder<Bitmap, byte[]> bitmapTranscoder,
            @NonNull ResourceTranscoder<GifDrawable, byte[]> gifTranscoder) {
        this.bitmapPool = bitmapPool;
        this.bitmapTranscoder = bitmapTranscoder;
        this.gifTranscoder = gifTranscoder;
    }

    @Nullable
    @Override
    public Resource<byte[]> transcode(
            @NonNull Resource<Drawable> toTranscode, @NonNull Options options) {
        Drawable drawable = toTranscode.get();
        if (drawable instanceof BitmapDrawable) {
            // The drawable's bitmap is wrapped in a new BitmapResource tied to bitmapPool, so it
            // matches the Resource<Bitmap> input that bitmapTranscoder expects.
            return bitmapTranscoder.transcode(
                    BitmapResource.obtain(((BitmapDrawable) drawable).getBitmap(), bitmapPool),
                    options);
        } else if (drawable instanceof GifDrawable) {
            // The original resource is passed on, only retyped by toGifResource after the
            // instanceof test.
            return gifTranscoder.transcode(toGifResource(toTranscode), options);
        }
        return null;
    }

    /**
     * The cast goes through Resource<?> because Java rejects a direct cast between the two
     * parameterized types. It is unchecked, so nothing is verified at runtime.
     */
    @NonNull
    public static Resource<GifDrawable> toGifResource(
            @NonNull final Resource<Drawable> toTranscode) {
        // Only called once the drawable has been checked to be a GifDrawable.
        return (Resource<GifDrawable>) (Resource<?>) toTranscode;
    }
}

/*
 * The no-argument constructor uses JPEG at quality 100. transcode compresses the bitmap into an
 * in-memory stream, then recycles the input resource and wraps the bytes in a ByteArrayResource.
 */
package app.transcode;

import android.graphics.Bitmap;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import buffer.ByteArrayResource;

import com.bumptech.glide.load.Options;

import com.bumptech.glide.load.engine.Resource;

import java.io.ByteArrayOutputStream;

/**
 * An {@link ResourceTranscoder} that converts {@link Bitmap}s into byte arrays using
 * the given {@link Bitmap.CompressFormat} and quality.
 */
public class BitmapBytesTranscoder implements ResourceTranscoder<Bitmap, byte[]> {

    public final Bitmap.CompressFormat format;
    /**
     * Bitmap.compress takes quality from 0 to 100, and lossless formats such as PNG ignore it.
     */
    public final int quality;

    public BitmapBytesTranscoder() {
        this(Bitmap.CompressFormat.JPEG, 100);
    }

    public BitmapBytesTranscoder(@NonNull Bitmap.CompressFormat format, int quality) {
        this.format = format;
        this.quality = quality;
    }

    @Override
    @Nullable
    public Resource<byte[]> transcode(
            @NonNull Resource<Bitmap> toTranscode, @NonNull Options options) {
        Bitmap bitmap = toTranscode.get();
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        // Compression must finish before the recycle call below, because recycling can return the
        // bitmap to a pool for reuse.
        bitmap.compress(format, quality, os);
        toTranscode.recycle();
        return new ByteArrayResource(os.toByteArray());
    }
}

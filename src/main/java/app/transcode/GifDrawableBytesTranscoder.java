/*
 * Turns a GifDrawable resource into a byte-array resource holding the contents of the drawable's
 * data buffer.
 */
package app.transcode;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import buffer.ByteArrayResource;

import com.bumptech.glide.util.ByteBufferUtil;

import com.bumptech.glide.load.resource.gif.GifDrawable;

import com.bumptech.glide.load.Options;

import com.bumptech.glide.load.engine.Resource;

import java.nio.ByteBuffer;

public class GifDrawableBytesTranscoder implements ResourceTranscoder<GifDrawable, byte[]> {

    @Nullable
    @Override
    public Resource<byte[]> transcode(
            @NonNull Resource<GifDrawable> toTranscode, @NonNull Options options) {
        GifDrawable gifData = toTranscode.get();
        ByteBuffer byteBuffer = gifData.getBuffer();
        // ByteBufferUtil.toBytes reads the buffer into a byte[]; the input resource is not
        // recycled here.
        return new ByteArrayResource(ByteBufferUtil.toBytes(byteBuffer));
    }
}

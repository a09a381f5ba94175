/*
 * Asks a list of image header parsers, in list order, for an image's orientation or type, and
 * returns the first answer other than -1 or UNKNOWN. Each public overload wraps its input source
 * in an OrientationReader or TypeReader, and firstOrientation or firstType runs that reader on
 * each parser until one answers. Marked streams are reset after every parser, descriptors get a
 * fresh buffered stream per parser, and a ByteBuffer is passed on as is.
 */
package com.bumptech.glide.load;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;

import com.bumptech.glide.load.data.ParcelFileDescriptorRewinder;

import com.bumptech.glide.load.engine.bitmap_recycle.ArrayPool;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.List;

import com.bumptech.glide.load.resource.bitmap.RecyclableBufferedInputStream;

public final class ImageHeaderParserHelpers {

    /**
     * Adapts one input source to a single parser's orientation query; firstOrientation calls it
     * once per parser and treats -1 as no answer.
     */
    public interface OrientationReader {
        int getOrientation(ImageHeaderParser imageHeaderParser) throws IOException;
    }

    public interface TypeReader {
        ImageHeaderParser.ImageType getType(ImageHeaderParser imageHeaderParser) throws IOException;
    }

    /**
     * Requires API 21. Each parser gets its own RecyclableBufferedInputStream over the descriptor,
     * built on arrayPool, so parsers share no stream buffer.
     */
    @RequiresApi(21)
    public static int getOrientation(@NonNull List<ImageHeaderParser> parsers, @NonNull final ParcelFileDescriptorRewinder wrapper, @NonNull final ArrayPool arrayPool) throws IOException {
        return firstOrientation(parsers, new OrientationReader() {
            @Override
            public int getOrientation(ImageHeaderParser parser) throws IOException {
                RecyclableBufferedInputStream is = null;
                try {
                    is = new RecyclableBufferedInputStream(new FileInputStream(wrapper.rewindAndGet().getFileDescriptor()), arrayPool);
                    return parser.getOrientation(is, arrayPool);
                } finally {
                    if (is != null) {
                        // A failed close is swallowed so it cannot replace the parser's result or
                        // the exception it threw.
                        try {
                            is.close();
                        } catch (IOException unused) {
                        }
                    }
                    // Rewinding again after the stream is closed leaves the descriptor ready for
                    // the next parser, or for the caller once the loop ends.
                    wrapper.rewindAndGet();
                }
            }
        });
    }

    public static int getOrientation(@NonNull List<ImageHeaderParser> parsers, @Nullable InputStream is, @NonNull final ArrayPool arrayPool) throws IOException {
        // A null stream gives -1 without consulting any parser.
        if (is == null) {
            return -1;
        }
        // mark and reset need mark support, so a stream without it is wrapped in a pool-backed
        // buffering stream, and that wrapper then carries the mark.
        if (!is.markSupported()) {
            is = new RecyclableBufferedInputStream(is, arrayPool);
        }
        // Lets each parser read up to 5 MB before the stream is reset for the next one.
        is.mark(5242880);
        // Effectively final copy, because is may have been reassigned and the anonymous reader
        // cannot capture it directly.
        final InputStream markedStream = is;
        return firstOrientation(parsers, new OrientationReader() {
            @Override
            public int getOrientation(ImageHeaderParser parser) throws IOException {
                try {
                    return parser.getOrientation(markedStream, arrayPool);
                } finally {
                    // Reset runs in finally, even when the parser throws, so the next parser and
                    // the caller both see the stream at the marked position.
                    markedStream.reset();
                }
            }
        });
    }

    /**
     * Returns the first value other than -1; an empty list, or parsers that all return -1, gives
     * -1. An exception from the callback ends the loop and propagates. Example: with parsers
     * returning -1, 6 and 3, the result is 6 and the third parser is never asked.
     */
    public static int firstOrientation(@NonNull List<ImageHeaderParser> parsers, OrientationReader callback) throws IOException {
        int size = parsers.size();
        for (int i = 0; i < size; i++) {
            int orientation = callback.getOrientation(parsers.get(i));
            if (orientation != -1) {
                return orientation;
            }
        }
        return -1;
    }

    /**
     * Same per-parser stream and rewind handling as the descriptor getOrientation, but getType
     * receives only the stream, not arrayPool.
     */
    @RequiresApi(21)
    @NonNull
    public static ImageHeaderParser.ImageType getType(@NonNull List<ImageHeaderParser> parsers, @NonNull final ParcelFileDescriptorRewinder wrapper, @NonNull final ArrayPool arrayPool) throws IOException {
        return firstType(parsers, new TypeReader() {
            @Override
            public ImageHeaderParser.ImageType getType(ImageHeaderParser parser) throws IOException {
                RecyclableBufferedInputStream is = null;
                try {
                    is = new RecyclableBufferedInputStream(new FileInputStream(wrapper.rewindAndGet().getFileDescriptor()), arrayPool);
                    return parser.getType(is);
                } finally {
                    if (is != null) {
                        try {
                            is.close();
                        } catch (IOException unused) {
                        }
                    }
                    wrapper.rewindAndGet();
                }
            }
        });
    }

    @NonNull
    public static ImageHeaderParser.ImageType getType(@NonNull List<ImageHeaderParser> parsers, @Nullable InputStream is, @NonNull final ArrayPool arrayPool) throws IOException {
        if (is == null) {
            return ImageHeaderParser.ImageType.UNKNOWN;
        }
        if (!is.markSupported()) {
            is = new RecyclableBufferedInputStream(is, arrayPool);
        }
        // Lets each parser read up to 5 MB before the stream is reset for the next one.
        is.mark(5242880);
        final InputStream markedStream = is;
        return firstType(parsers, new TypeReader() {
            @Override
            public ImageHeaderParser.ImageType getType(ImageHeaderParser parser) throws IOException {
                try {
                    return parser.getType(markedStream);
                } finally {
                    markedStream.reset();
                }
            }
        });
    }

    /**
     * The same buffer object goes to each parser in turn; null gives UNKNOWN.
     */
    @NonNull
    public static ImageHeaderParser.ImageType getType(@NonNull List<ImageHeaderParser> parsers, @Nullable final ByteBuffer buffer) throws IOException {
        if (buffer == null) {
            return ImageHeaderParser.ImageType.UNKNOWN;
        }
        return firstType(parsers, new TypeReader() {
            @Override
            public ImageHeaderParser.ImageType getType(ImageHeaderParser parser) throws IOException {
                return parser.getType(buffer);
            }
        });
    }

    /**
     * Returns the first type other than UNKNOWN, or UNKNOWN for an empty list or when no parser
     * recognizes the input; exceptions end the search.
     */
    @NonNull
    public static ImageHeaderParser.ImageType firstType(@NonNull List<ImageHeaderParser> parsers, TypeReader callback) throws IOException {
        int size = parsers.size();
        for (int i = 0; i < size; i++) {
            ImageHeaderParser.ImageType type = callback.getType(parsers.get(i));
            if (type != ImageHeaderParser.ImageType.UNKNOWN) {
                return type;
            }
        }
        return ImageHeaderParser.ImageType.UNKNOWN;
    }
}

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

/**
 * Helpers that ask a list of image header parsers, in order, for orientation or image type,
 * rewinding the source between parsers.
 */
public final class a_2 {

    public interface f {
        int a(ImageHeaderParser imageHeaderParser) throws IOException;
    }

    public interface g_2 {
        ImageHeaderParser.ImageType a(ImageHeaderParser imageHeaderParser) throws IOException;
    }

    /**
     * Reads orientation from a file descriptor; each parser gets a fresh buffered stream over the
     * rewound descriptor.
     */
    @RequiresApi(21)
    public static int a(@NonNull List<ImageHeaderParser> parsers, @NonNull final ParcelFileDescriptorRewinder wrapper, @NonNull final ArrayPool arrayPool) throws IOException {
        return c(parsers, new f() {
            @Override // com.bumptech.glide.load.a_2.f
            public int a(ImageHeaderParser parser) throws IOException {
                RecyclableBufferedInputStream is = null;
                try {
                    is = new RecyclableBufferedInputStream(new FileInputStream(wrapper.rewindAndGet().getFileDescriptor()), arrayPool);
                    return parser.getOrientation(is, arrayPool);
                } finally {
                    // A failure while closing is swallowed so it cannot hide the parser's result
                    // or exception.
                    if (is != null) {
                        try {
                            is.close();
                        } catch (IOException unused) {
                        }
                    }
                    // Rewinding again leaves the descriptor at the start for the next parser or
                    // caller.
                    wrapper.rewindAndGet();
                }
            }
        });
    }

    /**
     * Returns -1 for a null stream, the same value used when no parser knows the orientation.
     */
    public static int b(@NonNull List<ImageHeaderParser> parsers, @Nullable InputStream is, @NonNull final ArrayPool arrayPool) throws IOException {
        if (is == null) {
            return -1;
        }
        // Mark and reset are needed to replay the header for each parser, so a stream without mark
        // support gets a buffered wrapper.
        if (!is.markSupported()) {
            is = new RecyclableBufferedInputStream(is, arrayPool);
        }
        // Lets each parser read up to 5 MB before the stream is reset for the next one.
        is.mark(5242880);
        final InputStream markedStream = is;
        return c(parsers, new f() {
            @Override // com.bumptech.glide.load.a_2.f
            public int a(ImageHeaderParser parser) throws IOException {
                try {
                    return parser.getOrientation(markedStream, arrayPool);
                } finally {
                    // Reset runs even when the parser throws, so the next parser and the caller
                    // see the stream from the mark.
                    markedStream.reset();
                }
            }
        });
    }

    /**
     * Returns the first orientation other than -1, so list order sets priority; an empty list
     * gives -1.
     */
    public static int c(@NonNull List<ImageHeaderParser> parsers, f callback) throws IOException {
        int size = parsers.size();
        for (int i = 0; i < size; i++) {
            int orientation = callback.a(parsers.get(i));
            if (orientation != -1) {
                return orientation;
            }
        }
        return -1;
    }

    /**
     * Same per-parser open, rewind and close pattern as the orientation lookup, but asking for the
     * image type.
     */
    @RequiresApi(21)
    @NonNull
    public static ImageHeaderParser.ImageType d(@NonNull List<ImageHeaderParser> parsers, @NonNull final ParcelFileDescriptorRewinder wrapper, @NonNull final ArrayPool arrayPool) throws IOException {
        return g(parsers, new g_2() {
            @Override // com.bumptech.glide.load.a_2.g_2
            public ImageHeaderParser.ImageType a(ImageHeaderParser parser) throws IOException {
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

    /**
     * A null stream gives UNKNOWN rather than an exception.
     */
    @NonNull
    public static ImageHeaderParser.ImageType e(@NonNull List<ImageHeaderParser> parsers, @Nullable InputStream is, @NonNull final ArrayPool arrayPool) throws IOException {
        if (is == null) {
            return ImageHeaderParser.ImageType.UNKNOWN;
        }
        if (!is.markSupported()) {
            is = new RecyclableBufferedInputStream(is, arrayPool);
        }
        // Lets each parser read up to 5 MB before the stream is reset for the next one.
        is.mark(5242880);
        final InputStream markedStream = is;
        return g(parsers, new g_2() {
            @Override // com.bumptech.glide.load.a_2.g_2
            public ImageHeaderParser.ImageType a(ImageHeaderParser parser) throws IOException {
                try {
                    return parser.getType(markedStream);
                } finally {
                    markedStream.reset();
                }
            }
        });
    }

    /**
     * The buffer is handed to each parser as is; no position reset happens here between parsers.
     */
    @NonNull
    public static ImageHeaderParser.ImageType f(@NonNull List<ImageHeaderParser> parsers, @Nullable final ByteBuffer buffer) throws IOException {
        if (buffer == null) {
            return ImageHeaderParser.ImageType.UNKNOWN;
        }
        return g(parsers, new g_2() {
            @Override // com.bumptech.glide.load.a_2.g_2
            public ImageHeaderParser.ImageType a(ImageHeaderParser parser) throws IOException {
                return parser.getType(buffer);
            }
        });
    }

    /**
     * Returns the first type other than UNKNOWN; an empty list or no match gives UNKNOWN.
     */
    @NonNull
    public static ImageHeaderParser.ImageType g(@NonNull List<ImageHeaderParser> parsers, g_2 callback) throws IOException {
        int size = parsers.size();
        for (int i = 0; i < size; i++) {
            ImageHeaderParser.ImageType type = callback.a(parsers.get(i));
            if (type != ImageHeaderParser.ImageType.UNKNOWN) {
                return type;
            }
        }
        return ImageHeaderParser.ImageType.UNKNOWN;
    }
}

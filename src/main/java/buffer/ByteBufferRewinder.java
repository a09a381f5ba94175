/*
 * Lets Glide reread a ByteBuffer: each rewindAndGet resets the buffer's position to zero and
 * returns that same buffer, and the nested Factory creates one rewinder per buffer it is given.
 */
package buffer;

import androidx.annotation.NonNull;

import com.bumptech.glide.load.data.DataRewinder;

import java.nio.ByteBuffer;

/**
 * Rewinds ByteBuffers.
 * 重新开始读取ByteBuffer
 */
public class ByteBufferRewinder implements DataRewinder<ByteBuffer> {

    public final ByteBuffer buffer;

    public ByteBufferRewinder(ByteBuffer buffer) {
        this.buffer = buffer;
    }

    /**
     * Only the position is reset; the limit is untouched, so bytes past a lowered limit stay
     * unreadable, and any mark above zero is discarded.
     */
    @NonNull
    @Override
    public ByteBuffer rewindAndGet() {
        // 指针移动到初始位置
        buffer.position(0);
        // 返回ByteBuffer
        return buffer;
    }

    @Override
    public void cleanup() {
        // Do nothing.
    }

    // 实现了DataRewinder.Factory接口
    public static class Factory implements DataRewinder.Factory<ByteBuffer> {

        @NonNull
        @Override
        public Class<ByteBuffer> getDataClass() {
            return ByteBuffer.class;
        }

        @NonNull
        @Override
        public DataRewinder<ByteBuffer> build(ByteBuffer data) {
            // 根据ByteBuffer创建ByteBufferRewinder对象
            return new ByteBufferRewinder(data);
        }
    }
}

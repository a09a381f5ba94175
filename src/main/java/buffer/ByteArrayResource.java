/*
 * Wraps a byte array as a Glide Resource whose size is the array length in bytes; get hands back
 * the stored array itself, and recycle releases nothing, leaving the array to the garbage
 * collector.
 */
package buffer;

import androidx.annotation.NonNull;

import com.bumptech.glide.load.engine.Resource;
import com.bumptech.glide.util.Preconditions;

public class ByteArrayResource implements Resource<byte[]> {

    // byte[]类型
    public final byte[] data;

    /**
     * A null array is rejected here, so getSize and get never see null.
     */
    public ByteArrayResource(byte[] data) {
        // 非空检查
        this.data = Preconditions.checkNotNull(data);
    }

    @Override
    public int getSize() {
        // 返回成员data长度
        return data.length;
    }

    @NonNull
    @Override
    public Class<byte[]> getResourceClass() {
        // byte[]类类型
        return byte[].class;
    }

    @NonNull
    @Override
    public byte[] get() {
        // 返回成员data
        return data;
    }

    @Override
    public void recycle() {
        // Do nothing.
    }
}

/*
 * Hands out a new zero-capacity heap ByteBuffer on every call.
 */
package app.thread2;

import java.nio.ByteBuffer;

public class Buffers {

    public static ByteBuffer emptyBuffer() {
        return ByteBuffer.allocate(0);
    }
}

/*
 * Appends bytes to a growable array, with count marking how many are filled. Each put method first
 * checks for room, grows the array through ensureCapacity when the write would not fit, writes
 * multi-byte values most significant byte first, and returns this so calls can be chained.
 */
package bytes;

public class ByteWriter {
    /**
     * Only the first count bytes hold written data. Growth replaces this array with a larger one,
     * so a reference taken before a put may go stale.
     */
    public byte data[];

    public int count;

    public ByteWriter() {
        data = new byte[64];
    }

    public ByteWriter(int size) {
        data = new byte[size];
    }

    /**
     * Grows to the larger of double the current length and count plus minCapacity, then copies the
     * filled bytes over. For example, length 64, count 63 and a putInt give max(128, 67) = 128. It
     * allocates on every call, so the put methods call it only when the next write would overflow.
     */
    public final void ensureCapacity(int minCapacity) {
        byte newData[] = new byte[Math.max(data.length << 1, minCapacity + count)];
        System.arraycopy(data, 0, newData, 0, count);
        data = newData;
    }

    public ByteWriter putTwoBytes(int valueOne, int valueTwo) {
        int newCount = count + 2;
        if (newCount > data.length) {
            ensureCapacity(2);
        }
        data[count++] = (byte) valueOne;
        data[count++] = (byte) valueTwo;
        return this;
    }

    /**
     * Writes one byte from baseValue, then the low 16 bits of shortValue, three bytes in all.
     */
    public ByteWriter putMedium(int baseValue, int shortValue) {
        int newCount = count + 3;
        if (newCount > data.length) {
            ensureCapacity(3);
        }
        data[count++] = (byte) baseValue;
        data[count++] = (byte) (shortValue >>> 8);
        data[count++] = (byte) shortValue;
        return this;
    }

    public ByteWriter putByte(int value) {
        int newCount = count + 1;
        if (newCount > data.length) {
            ensureCapacity(1);
        }
        data[count++] = (byte) value;
        return this;
    }

    /**
     * A null buffer still advances count by length and leaves those positions unwritten.
     */
    public ByteWriter putBytes(byte[] buffer, int offset, int length) {
        int newCount = count + length;
        if (newCount > data.length) {
            ensureCapacity(length);
        }
        if (buffer != null) {
            System.arraycopy(buffer, offset, data, count, length);
        }
        count += length;
        return this;
    }

    public ByteWriter putInt(int value) {
        int newCount = count + 4;
        if (newCount > data.length) {
            ensureCapacity(4);
        }
        data[count++] = (byte) (value >>> 24);
        data[count++] = (byte) (value >>> 16);
        data[count++] = (byte) (value >>> 8);
        data[count++] = (byte) value;
        return this;
    }

    public ByteWriter putShort(int value) {
        int newCount = count + 2;
        if (newCount > data.length) {
            ensureCapacity(2);
        }
        data[count++] = (byte) (value >>> 8);
        data[count++] = (byte) value;
        return this;
    }

    /**
     * Writes a two-byte length, then one byte per char. Chars from 0x0001 to 0x007F and from
     * 0x4e00 to 0x9fff are stored as their low eight bits. Any other char, zero included, throws
     * UnsupportedOperationException after the earlier bytes have already been written.
     */
    public ByteWriter putString(String value) {
        int len = value.length();
        int newcount = count + 2 + len;
        if (newcount > data.length) {
            ensureCapacity(len + 2);
        }
        data[count++] = (byte) (len >>> 8);
        data[count++] = (byte) len;
        for (int i = 0; i < len; i++) {
            char c = value.charAt(i);
            if ((c >= 0x0001) && (c <= 0x007F)) {
                data[count++] = (byte) c;
            } else if ((c >= 0x4e00) && (c <= 0x9fff)) {
                data[count++] = (byte) c;
            } else {
                throw new UnsupportedOperationException();
            }
        }
        return this;
    }
}

/*
 * Reads and writes big-endian ints and shorts at short offsets, most significant byte first.
 * Offsets are not checked, so out-of-range ones throw ArrayIndexOutOfBoundsException.
 */
package app.sdk;

/**
 * Big-endian reads and writes of ints and shorts in byte arrays.
 */
public class ByteUtils {

    public static int readInt(byte[] buf, short off) {
        // Masking with 0xFF stops sign extension: bytes 12 34 56 78 give 0x12345678, and a leading
        // 0x80 byte yields a negative int.
        return ((buf[off] & 0xFF) << 24)
                | ((buf[off + 1] & 0xFF) << 16)
                | ((buf[off + 2] & 0xFF) << 8)
                | (buf[off + 3] & 0xFF);
    }

    public static short readShort(byte[] buf, short off) {
        return (short) (((buf[off] & 0xFF) << 8) | (buf[off + 1] & 0xFF));
    }

    public static void writeInt(int value, byte[] buf, short off) {
        buf[off] = (byte) (value >>> 24);
        buf[off + 1] = (byte) (value >>> 16);
        buf[off + 2] = (byte) (value >>> 8);
        buf[off + 3] = (byte) value;
    }

    public static void writeShort(short value, byte[] buf, short off) {
        buf[off] = (byte) (value >>> 8);
        buf[off + 1] = (byte) value;
    }

    public static int toUnsigned(byte value) {
        return value & 0xFF;
    }
}

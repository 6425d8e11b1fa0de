/*
 * Static helpers that read and write little-endian integers and doubles in byte arrays at a given
 * offset, lowest byte first.
 */
package inform.adt;

/**
 * Two's-complement little-endian values in byte arrays. Getters take the buffer first, setters
 * the value first.
 */
public final class LittleEndian {

    private LittleEndian() {
    }

    public static byte getByte(byte[] b, int off) {
        return b[off];
    }

    public static int getInt(byte[] b, int off) {
        // Only the top byte is left signed, so its shift carries the sign: bytes 01 00 00 80 give
        // 0x80000001, a negative int.
        return (b[off] & 0xFF) | (b[off + 1] & 0xFF) << 8 | (b[off + 2] & 0xFF) << 16 | b[off + 3] << 24;
    }

    public static long getLong(byte[] b, int off) {
        // The low half is masked to unsigned so its sign bits do not spill into the high half.
        return (getInt(b, off) & 0xFFFFFFFFL) | (long) getInt(b, off + 4) << 32;
    }

    public static double getDouble(byte[] b, int off) {
        return Double.longBitsToDouble(getLong(b, off));
    }

    public static void setByte(byte v, byte[] b, int off) {
        b[off] = v;
    }

    public static void setInteger(int v, byte[] b, int off) {
        for (int i = 0; i < 4; i++) {
            b[off + i] = (byte) (v >>> (8 * i));
        }
    }
}

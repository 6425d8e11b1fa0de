/*
 * Tells whether a byte array is null or holds no bytes.
 */
package inform.adt;

public final class Memory {

    private Memory() {
    }

    public static boolean isVoid(byte[] b) {
        return b == null || b.length == 0;
    }
}

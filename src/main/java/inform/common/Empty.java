/*
 * Holds one shared zero-length double array for empty results.
 */
package inform.common;

public final class Empty {

    public static final double[] doubleArray = new double[0];

    private Empty() {
    }
}

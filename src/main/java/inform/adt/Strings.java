/*
 * Tells whether a string is null or has no characters.
 */
package inform.adt;

public final class Strings {

    private Strings() {
    }

    public static boolean isVoid(String s) {
        return s == null || s.isEmpty();
    }
}

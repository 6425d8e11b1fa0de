package inform.agent.schemes.converters.vsdx.themes.types.simple;

/**
 * Where a shadow or reflection is anchored on the shape's box.
 */
public enum RectAlignment {
    tl, t, tr, l, ctr, r, bl, b, br;

    public static RectAlignment of(String value) {
        return value == null || value.isEmpty() ? b : valueOf(value);
    }
}

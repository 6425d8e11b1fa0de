/*
 * Holds an immutable shadow description whose type is one of four int constants. The constructor
 * is private, so every instance comes from a factory here. The typed factories fix the type and
 * set to 0 the parameters it does not use, while create() takes the type as a value.
 */
package inform.agent.schemes.effects;

import java.awt.Color;

/**
 * A shadow: outer, perspective (slanted by obliqueAngle degrees) or inner. Transparency and
 * scale in percent, blur and distance in mm, direction in degrees.
 */
public class Shadow {
    public static final int NONE = 0;
    public static final int OUTER = 1;
    public static final int PERSPECTIVE = 2;
    public static final int INNER = 3;

    /**
     * Shared no-shadow instance with a null colour and all numbers zero; since create() returns it
     * for NONE and the typed factories never use NONE, it is the only instance of that type.
     */
    public static final Shadow NO_EFFECT = new Shadow(NONE, null, 0, 0, 0d, 0d, 0d, 0d);

    public final int type;
    public final Color color;
    public final int transparency;
    public final int scale;
    public final double blur;
    public final double direction;
    public final double distance;
    public final double obliqueAngle;

    private Shadow(int type, Color color, int transparency, int scale, double blur, double direction,
                   double distance, double obliqueAngle) {
        this.type = type;
        this.color = color;
        this.transparency = transparency;
        this.scale = scale;
        this.blur = blur;
        this.direction = direction;
        this.distance = distance;
        this.obliqueAngle = obliqueAngle;
    }

    public static Shadow createOuterShadow(Color color, int transparency, int scale, double blur, double direction,
                                           double distance) {
        return new Shadow(OUTER, color, transparency, scale, blur, direction, distance, 0d);
    }

    public static Shadow createPerspectiveShadow(Color color, int transparency, int scale, double blur,
                                                 double direction, double distance, double obliqueAngle) {
        return new Shadow(PERSPECTIVE, color, transparency, scale, blur, direction, distance, obliqueAngle);
    }

    public static Shadow createInnerShadow(Color color, int transparency, double blur, double direction,
                                           double distance) {
        // An inner shadow has no scale, so 0 is stored.
        return new Shadow(INNER, color, transparency, 0, blur, direction, distance, 0d);
    }

    /**
     * The shadow of the given type, as read back from a scheme.
     */
    public static Shadow create(int type, Color color, int transparency, int scale, double blur, double direction,
                                double distance, double obliqueAngle) {
        // For NONE the other arguments are ignored; any other type value, even one outside the
        // four constants, is kept as given.
        return type == NONE ? NO_EFFECT
                : new Shadow(type, color, transparency, scale, blur, direction, distance, obliqueAngle);
    }
}

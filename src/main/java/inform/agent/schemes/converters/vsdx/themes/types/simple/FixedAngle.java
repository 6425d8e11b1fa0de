/*
 * Parses an angle in 60000ths of a degree, reading null or empty as zero, and converts it to
 * radians.
 */
package inform.agent.schemes.converters.vsdx.themes.types.simple;

/**
 * An angle in 60000ths of a degree.
 */
public class FixedAngle {
    protected final int value;

    public FixedAngle(String value) {
        this.value = value == null || value.isEmpty() ? 0 : Integer.parseInt(value);
    }

    public double getRadians() {
        return Math.toRadians(value / 60000.0);
    }

    public boolean isZeroAngle() {
        return value == 0;
    }
}

package inform.agent.schemes.converters.vsdx.themes.types.simple;

/**
 * An angle in 60000ths of a degree, from 0 up to a full turn.
 */
public class PositiveFixedAngle extends FixedAngle {
    public PositiveFixedAngle(String value) {
        super(value);
    }

    /**
     * 90 or 270 degrees, where the cosine is zero.
     */
    public boolean isRightAngle() {
        return value % 21600000 == 5400000 || value % 21600000 == 16200000;
    }
}

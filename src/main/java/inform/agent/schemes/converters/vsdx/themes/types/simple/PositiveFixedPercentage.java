package inform.agent.schemes.converters.vsdx.themes.types.simple;

/**
 * A percentage from 0 to 100 in 1000ths of a percent.
 */
public class PositiveFixedPercentage extends Percentage {
    public PositiveFixedPercentage(String value, double defaultFraction) {
        super(value, defaultFraction);
    }
}

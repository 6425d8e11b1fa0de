package inform.agent.schemes.converters.vsdx.themes.types.simple;

/**
 * A percentage in 1000ths of a percent ("100000"), or written with a percent sign ("100%").
 */
public class Percentage {
    private final double fraction;

    public Percentage(String value, double defaultFraction) {
        if (value == null || value.isEmpty()) {
            fraction = defaultFraction;
        } else if (value.endsWith("%")) {
            fraction = Double.parseDouble(value.substring(0, value.length() - 1)) / 100;
        } else {
            fraction = Double.parseDouble(value) / 100000;
        }
    }

    public double getFraction() {
        return fraction;
    }
}

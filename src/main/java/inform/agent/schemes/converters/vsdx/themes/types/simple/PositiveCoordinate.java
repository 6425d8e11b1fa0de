package inform.agent.schemes.converters.vsdx.themes.types.simple;

/**
 * A length in EMU (914400 per inch), not negative.
 */
public class PositiveCoordinate {
    private final long emu;

    public PositiveCoordinate(String value) {
        emu = value == null || value.isEmpty() ? 0 : Long.parseLong(value);
    }

    public double getInches() {
        return emu / 914400.0;
    }
}

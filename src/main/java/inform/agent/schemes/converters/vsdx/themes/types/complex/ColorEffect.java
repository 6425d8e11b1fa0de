package inform.agent.schemes.converters.vsdx.themes.types.complex;

import inform.agent.schemes.converters.vsdx.VsdxShape;
import inform.agent.schemes.converters.vsdx.themes.VsdxColorProperties;

/**
 * A theme effect drawn in a colour, which the theme resolves before applying it.
 */
public abstract class ColorEffect {
    protected final VsdxColorProperties effectColor;

    protected ColorEffect(VsdxColorProperties color) {
        effectColor = color;
    }

    public String colorLabel() {
        return effectColor.Color;
    }

    public abstract void applyToShape(VsdxShape shape, String resolvedColor);
}

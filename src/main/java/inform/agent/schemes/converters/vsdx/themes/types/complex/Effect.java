package inform.agent.schemes.converters.vsdx.themes.types.complex;

import inform.agent.schemes.converters.vsdx.VsdxShape;

/**
 * A theme effect without a colour of its own.
 */
public interface Effect {
    void applyToShape(VsdxShape shape);
}

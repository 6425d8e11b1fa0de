package inform.agent.schemes.converters.odg.content;

import inform.agent.schemes.BaseShape;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Style properties under their ODF attribute names, in the order they were set. Written from a
 * scheme object they hold ODF values; read from an ODF element they hold the scheme's values.
 */
public class OdgProperties {

    public final Map<String, String> styles = new LinkedHashMap<>();

    /**
     * The scheme shape the properties were written from, if any.
     */
    public BaseShape shape;
}

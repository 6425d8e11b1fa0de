/*
 * Builds a POLYLINE of two points, start then end, in millimetres; endPoints is shared with the
 * connector and measure shapes, which take the same attributes.
 */
package inform.agent.schemes.converters.odg.content;

import org.w3c.dom.Element;

/**
 * A draw:line, from (svg:x1, svg:y1) to (svg:x2, svg:y2).
 */
public class OdgLine extends OdgFigure {

    public OdgLine(Element element) {
        super(element);
        figureType = FigureType.POLYLINE;
        points.add(endPoints(element));
    }

    static double[] endPoints(Element element) {
        return new double[]{length(element, "svg:x1"), length(element, "svg:y1"),
                length(element, "svg:x2"), length(element, "svg:y2")};
    }
}

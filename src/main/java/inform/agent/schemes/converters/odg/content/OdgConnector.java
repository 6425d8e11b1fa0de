package inform.agent.schemes.converters.odg.content;

import org.w3c.dom.Element;

/**
 * A draw:connector from (svg:x1, svg:y1) to (svg:x2, svg:y2), between the shapes whose ids it
 * names. Its route is left to the reader of the model, by connectorType (draw:type: standard,
 * lines, line or curve).
 */
public class OdgConnector extends OdgFigure {

    public String connectorType;
    public String startShape;
    public String endShape;
    /** -1 when not glued to a point. */
    public int startGluePoint, endGluePoint;

    public OdgConnector(Element element) {
        super(element);
        figureType = FigureType.POLYLINE;
        points.add(OdgLine.endPoints(element));
        connectorType = element.hasAttribute("draw:type") ? element.getAttribute("draw:type") : "standard";
        startShape = element.getAttribute("draw:start-shape");
        endShape = element.getAttribute("draw:end-shape");
        startGluePoint = gluePoint(element.getAttribute("draw:start-glue-point"));
        endGluePoint = gluePoint(element.getAttribute("draw:end-glue-point"));
    }

    private static int gluePoint(String value) {
        return value.isEmpty() ? -1 : Integer.parseInt(value);
    }
}

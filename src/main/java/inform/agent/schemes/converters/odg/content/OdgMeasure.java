package inform.agent.schemes.converters.odg.content;

import org.w3c.dom.Element;

/**
 * A draw:measure, a dimension line from (svg:x1, svg:y1) to (svg:x2, svg:y2); its text is the
 * measured value. Its guides and distance come from its style.
 */
public class OdgMeasure extends OdgFigure {

    public OdgMeasure(Element element) {
        super(element);
        figureType = FigureType.POLYLINE;
        points.add(OdgLine.endPoints(element));
    }
}

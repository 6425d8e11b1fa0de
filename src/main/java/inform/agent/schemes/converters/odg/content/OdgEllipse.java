package inform.agent.schemes.converters.odg.content;

import org.w3c.dom.Element;

/**
 * A draw:ellipse or draw:circle, by its bounding box or by its centre and radii. A full one is an
 * ELLIPSE; an arc (draw:kind="arc") is a SPLINE, a section or cut a REGION, from startAngle to
 * endAngle (degrees, anticlockwise).
 */
public class OdgEllipse extends OdgFigure {

    public String kind;
    public double startAngle, endAngle;

    public OdgEllipse(Element element) {
        super(element);
        if (element.hasAttribute("svg:cx")) {
            double rx = length(element, element.hasAttribute("svg:r") ? "svg:r" : "svg:rx");
            double ry = length(element, element.hasAttribute("svg:r") ? "svg:r" : "svg:ry");
            x = length(element, "svg:cx") - rx;
            y = length(element, "svg:cy") - ry;
            width = 2 * rx;
            height = 2 * ry;
        }
        kind = element.hasAttribute("draw:kind") ? element.getAttribute("draw:kind") : "full";
        startAngle = element.hasAttribute("draw:start-angle") ? Double.parseDouble(element.getAttribute("draw:start-angle")) : 0;
        endAngle = element.hasAttribute("draw:end-angle") ? Double.parseDouble(element.getAttribute("draw:end-angle")) : 360;
        figureType = kind.equals("full") ? FigureType.ELLIPSE : kind.equals("arc") ? FigureType.SPLINE : FigureType.REGION;
    }
}

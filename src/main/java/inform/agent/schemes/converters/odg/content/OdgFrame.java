package inform.agent.schemes.converters.odg.content;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * A draw:frame holding a text box (a PARAGRAPH with the text box's text) or an image (an IMAGE
 * whose picture is imageHref, a path in the drawing's package). The first of them counts; an
 * embedded object counts by the image that stands in for it.
 */
public class OdgFrame extends OdgFigure {

    public String imageHref;

    public OdgFrame(Element element) {
        super(element);
        NodeList nodes = element.getChildNodes();
        for (int i = 0; i < nodes.getLength() && figureType == null; i++) {
            Node node = nodes.item(i);
            if (node.getNodeName().equals("draw:text-box")) {
                figureType = FigureType.PARAGRAPH;
                text = readText((Element) node);
            } else if (node.getNodeName().equals("draw:image")) {
                figureType = FigureType.IMAGE;
                imageHref = ((Element) node).getAttribute("xlink:href");
            }
        }
    }
}

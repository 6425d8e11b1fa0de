/*
 * Walks one drawing page's XML element and builds a tree of shape objects from it. Each draw:g
 * child becomes a nested OdgGraphicGroup, attached to its parent's childShape list and walked
 * recursively. Each recognised drawing element is wrapped in a figure, line, ellipse, frame,
 * connector or measure object and added to the current group. Unknown tags are logged and skipped.
 * The root group is created with the parser and read back through getParserShape.
 */
package inform.agent.schemes.converters.odg.content;

import inform.agent.Core;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class OdgDeepContentPageParser {

    /**
     * Root of the tree; repeated setPage calls keep adding into this same root.
     */
    private final OdgGraphicGroup parentShape = new OdgGraphicGroup();

    public void setPage(Element element) {
        convertShape(element, parentShape);
    }

    /**
     * Only direct element children are examined: text and other node types are skipped, and
     * children of non-group elements are left to the shape constructors. Example: a page holding
     * draw:g, which contains draw:rect and a second draw:g with draw:line, yields root.childShape
     * = [g1]. g1 holds the rect figure and g1.childShape = [g2], and g2 holds the line.
     */
    public void convertShape(Element element, OdgGraphicGroup parentShape) {
        NodeList nodeList = element.getChildNodes();
        for (int i = 0; i < nodeList.getLength(); i++) {
            Node node = nodeList.item(i);
            if (node.getNodeType() == Node.ELEMENT_NODE) {
                Element childElement = (Element) node;
                String tagName = childElement.getTagName();
                if (tagName.equals("draw:g")) {
                    OdgGraphicGroup shape = new OdgGraphicGroup(childElement);
                    // Nested groups are attached through the childShape list, not through add.
                    parentShape.childShape.add(shape);
                    convertShape(childElement, shape);
                } else {
                    // Several tags share one wrapper: rect, path, polyline, polygon and
                    // custom-shape all become OdgFigure, and ellipse and circle both become
                    // OdgEllipse.
                    switch (tagName) {
                        case "draw:rect": {
                            parentShape.add(new OdgFigure(childElement));
                            break;
                        }
                        case "draw:path": {
                            parentShape.add(new OdgFigure(childElement));
                            break;
                        }
                        case "draw:polyline": {
                            parentShape.add(new OdgFigure(childElement));
                            break;
                        }
                        case "draw:polygon": {
                            parentShape.add(new OdgFigure(childElement));
                            break;
                        }
                        case "draw:custom-shape": {
                            parentShape.add(new OdgFigure(childElement));
                            break;
                        }
                        case "draw:line": {
                            parentShape.add(new OdgLine(childElement));
                            break;
                        }
                        case "draw:ellipse": {
                            parentShape.add(new OdgEllipse(childElement));
                            break;
                        }
                        case "draw:circle": {
                            parentShape.add(new OdgEllipse(childElement));
                            break;
                        }
                        case "draw:frame": {
                            parentShape.add(new OdgFrame(childElement));
                            break;
                        }
                        case "draw:connector": {
                            parentShape.add(new OdgConnector(childElement));
                            break;
                        }
                        case "draw:measure": {
                            parentShape.add(new OdgMeasure(childElement));
                            break;
                        }
                        // An unsupported element, including everything inside it, produces no
                        // shape.
                        default: {
                            Core.logger.warn(
                                    "Фигура: " + tagName
                                    + " не поддерживается"
                            );
                        }
                    }
                }
            }
        }

    }

    /**
     * Returns the root group itself, so later setPage calls change what the caller holds.
     */
    public OdgGraphicGroup getParserShape() {
        return this.parentShape;
    }

}

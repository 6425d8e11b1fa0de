/*
 * Builds the flat property map of one style: the parent's finished map is copied first, then each
 * graphic, paragraph and text properties child is read and laid on top in document order, so later
 * keys win. The parent comes from the current thread's registry, so it must be registered before
 * this style; register(..) reads office:styles before office:automatic-styles for that.
 */
package inform.agent.schemes.converters.odg.content;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * One style:style. Its graphic, paragraph and text properties are read in the scheme's values and
 * laid over those of its parent, so getStyleProperty() gives every value the style has, inherited
 * ones included.
 */
public class OdgStyleStyle {

    private final OdgProperties styleProperty = new OdgProperties();

    public OdgStyleStyle(Element element) {
        OdgParentStyle parentStyle = new OdgParentStyle(element.getAttribute("style:parent-style-name"));
        // An empty or unregistered parent name gives no parent, and the map starts empty.
        if (parentStyle.style != null) {
            styleProperty.styles.putAll(parentStyle.style.getStyleProperty().styles);
        }

        NodeList nodes = element.getChildNodes();
        for (int i = 0; i < nodes.getLength(); i++) {
            Node node = nodes.item(i);
            // Text and comment nodes between the children are skipped.
            if (node.getNodeType() != Node.ELEMENT_NODE) {
                continue;
            }
            Element child = (Element) node;
            OdgProperties properties;
            switch (child.getTagName()) {
                case "style:graphic-properties":
                    properties = new OdgStyleGraphicsProperties(child, parentStyle);
                    break;
                case "style:paragraph-properties":
                    properties = new OdgStyleParagraphProperties(child, parentStyle);
                    break;
                case "style:text-properties":
                    properties = new OdgStyleTextProperties(child, parentStyle);
                    break;
                default:
                    // Any other child adds nothing.
                    continue;
            }
            styleProperty.styles.putAll(properties.styles);
        }
    }

    public OdgProperties getStyleProperty() {
        return styleProperty;
    }
}

/*
 * Collects the bullet levels of one list style in document order; the no-argument constructor
 * gives the empty style returned for names that are not registered.
 */
package inform.agent.schemes.converters.odg.content;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * One text:list-style: the bullets of its levels.
 */
public class OdgTextListStyle {

    /**
     * One text:list-level-style-bullet.
     */
    public static class OdgStyleListLevelBullet {
        public final int level;
        public final String bulletChar;

        public OdgStyleListLevelBullet(Element element) {
            // text:level must be an integer; an absent or non-numeric value makes Integer.parseInt
            // throw NumberFormatException.
            level = Integer.parseInt(element.getAttribute("text:level"));
            // Empty when the attribute is absent.
            bulletChar = element.getAttribute("text:bullet-char");
        }
    }

    private final List<OdgStyleListLevelBullet> listLevelBullets = new ArrayList<>();

    public OdgTextListStyle() {
    }

    public OdgTextListStyle(Element element) {
        NodeList nodes = element.getChildNodes();
        for (int i = 0; i < nodes.getLength(); i++) {
            Node node = nodes.item(i);
            // Only direct children that are bullet levels are kept; other level kinds are left
            // out.
            if (node.getNodeType() == Node.ELEMENT_NODE
                    && node.getNodeName().equals("text:list-level-style-bullet")) {
                listLevelBullets.add(new OdgStyleListLevelBullet((Element) node));
            }
        }
    }

    public List<OdgStyleListLevelBullet> getListLevelBullets() {
        // Returns the field itself, so changes made by a caller change this style.
        return listLevelBullets;
    }
}

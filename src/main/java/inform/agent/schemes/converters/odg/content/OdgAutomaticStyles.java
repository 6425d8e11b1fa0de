package inform.agent.schemes.converters.odg.content;

import inform.agent.schemes.converters.odg.styles.OdgOfficeFontFaceDecls;

import java.util.HashMap;
import java.util.Map;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * The styles of the drawing being read, by style:name. register(..) fills them before the pages
 * are parsed; they are kept per thread, so imports running at once do not mix their styles.
 */
public class OdgAutomaticStyles {

    private static final ThreadLocal<Map<String, OdgStyleStyle>> STYLES =
            ThreadLocal.withInitial(HashMap::new);
    private static final ThreadLocal<Map<String, OdgTextListStyle>> LIST_STYLES =
            ThreadLocal.withInitial(HashMap::new);

    /**
     * The registry is the current thread's; styleName is the style the caller is after.
     */
    public OdgAutomaticStyles(String styleName) {
    }

    /**
     * Replaces the registered styles and font faces by those of the given parsed parts of a
     * drawing (content.xml, and styles.xml first when the parents of its styles are wanted): their
     * office:font-face-decls, then their office:styles and office:automatic-styles in that order,
     * so that a parent is known before the styles built on it.
     */
    public static void register(Document... documents) {
        OdgOfficeFontFaceDecls.clear();
        STYLES.get().clear();
        LIST_STYLES.get().clear();
        for (Document document : documents) {
            NodeList decls = document.getElementsByTagName("office:font-face-decls");
            for (int i = 0; i < decls.getLength(); i++) {
                OdgOfficeFontFaceDecls.register((Element) decls.item(i));
            }
        }
        for (Document document : documents) {
            registerStyles(document.getElementsByTagName("office:styles"));
            registerStyles(document.getElementsByTagName("office:automatic-styles"));
        }
    }

    private static void registerStyles(NodeList containers) {
        for (int i = 0; i < containers.getLength(); i++) {
            NodeList nodes = containers.item(i).getChildNodes();
            for (int j = 0; j < nodes.getLength(); j++) {
                Node node = nodes.item(j);
                if (node.getNodeType() != Node.ELEMENT_NODE) {
                    continue;
                }
                Element element = (Element) node;
                String name = element.getAttribute("style:name");
                if (element.getTagName().equals("style:style")) {
                    STYLES.get().put(name, new OdgStyleStyle(element));
                } else if (element.getTagName().equals("text:list-style")) {
                    LIST_STYLES.get().put(name, new OdgTextListStyle(element));
                }
            }
        }
    }

    /**
     * Null for a name that is empty or not registered.
     */
    public OdgStyleStyle getStyleByName(String name) {
        return STYLES.get().get(name);
    }

    /**
     * A list style that is not registered is an empty one.
     */
    public OdgTextListStyle getTextStyleByName(String name) {
        return LIST_STYLES.get().getOrDefault(name, new OdgTextListStyle());
    }
}

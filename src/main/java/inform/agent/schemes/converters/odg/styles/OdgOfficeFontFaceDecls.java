package inform.agent.schemes.converters.odg.styles;

import java.util.HashMap;
import java.util.Map;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * The font faces of the drawing being read (office:font-face-decls): style:name to
 * svg:font-family. Kept per thread, so imports running at once do not mix their fonts.
 */
public class OdgOfficeFontFaceDecls {

    private static final ThreadLocal<Map<String, String>> FONT_FAMILIES =
            ThreadLocal.withInitial(HashMap::new);

    public static void clear() {
        FONT_FAMILIES.get().clear();
    }

    /**
     * Adds the style:font-face children of an office:font-face-decls element.
     */
    public static void register(Element fontFaceDecls) {
        NodeList nodes = fontFaceDecls.getChildNodes();
        for (int i = 0; i < nodes.getLength(); i++) {
            Node node = nodes.item(i);
            if (node.getNodeType() == Node.ELEMENT_NODE && node.getNodeName().equals("style:font-face")) {
                Element fontFace = (Element) node;
                // The family may be quoted as in CSS: "'Liberation Sans'".
                String family = fontFace.getAttribute("svg:font-family").replaceAll("^['\"]|['\"]$", "");
                FONT_FAMILIES.get().put(fontFace.getAttribute("style:name"), family);
            }
        }
    }

    /**
     * The family of a declared font face; an undeclared name is taken as the family itself.
     */
    public static String getFontFamily(String styleFontName) {
        return FONT_FAMILIES.get().getOrDefault(styleFontName, styleFontName);
    }
}

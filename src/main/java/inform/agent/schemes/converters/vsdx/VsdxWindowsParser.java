package inform.agent.schemes.converters.vsdx;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Reads visio/windows.xml for the page shown in the drawing window.
 */
public class VsdxWindowsParser {
    private final Element root;

    VsdxWindowsParser(Document document) {
        root = document.getDocumentElement();
    }

    /**
     * The Page of the first drawing window, or null.
     */
    public String parseCurrentPageID() {
        for (Element window : VsdxParser.getElementsByLocalName(root, "Window")) {
            if ("Drawing".equals(window.getAttribute("WindowType")) && window.hasAttribute("Page")) {
                return window.getAttribute("Page");
            }
        }
        return null;
    }
}

/*
 * Flattens the paragraphs of an ODF text element into an ordered list of text parts. Each part
 * carries its text, the automatic style of its paragraph and of its span, and a flag marking the
 * last part of every paragraph. Both constructors pass elements to parseText, which appends to
 * partTexts; the NodeList constructor first clears the list style's level bullets. Callers read
 * the result through getPartTexts, and clone makes this object share another object's list.
 */
package inform.agent.schemes.converters.odg.content;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class OdgText {

    /**
     * One piece of a paragraph: textPStyle comes from the enclosing text:p, textSpanStyle from the
     * child element, and newLine marks the paragraph's final part.
     */
    public static class OdgPartText {
        public String text;
        public OdgStyleStyle textSpanStyle;
        public OdgStyleStyle textPStyle;

        public boolean newLine;
    }

    private List<OdgPartText> partTexts = new ArrayList<>();

    /**
     * The list argument is also cast to Element to read its text:style-name. Each element item is
     * then parsed, and other node types are skipped.
     */
    public OdgText(NodeList list) {
        String textStyleName = ((Element) list).getAttribute("text:style-name");

        // Задаем параметры списка для генерации стилей
        OdgAutomaticStyles aStyle = new OdgAutomaticStyles(textStyleName);
        OdgTextListStyle listStyle = aStyle.getTextStyleByName(textStyleName);

        List<OdgTextListStyle.OdgStyleListLevelBullet> listLevelBullet =
                listStyle.getListLevelBullets();
        listLevelBullet.clear();    // стили уровней списков генерируются согласно стилю списков

        int cnt = list.getLength();
        for (int i=0; i<cnt; i++) {
            Node node = list.item(i);
            if (node.getNodeType()==Node.ELEMENT_NODE) {
                Element element = (Element) list.item(i);
                parseText(element);
            }
        }
    }

    public OdgText(Element element) {
        parseText(element);
    }

    private void parseText(Element element) {
        NodeList nodeList = element.getChildNodes();
        int cnt = nodeList.getLength();

        for (int i=0; i<cnt; i++) {
            Node node = nodeList.item(i);
            String nodeName = node.getNodeName();

            // Only text:p children are read; other elements at this level add nothing.
            if (node.getNodeType()==Node.ELEMENT_NODE && nodeName.equals("text:p")) {
                Element el = (Element) node;

                OdgStyleStyle textPStyle = null;
                if (el.hasAttribute("text:style-name")) {
                    String textPStyleName = el.getAttribute("text:style-name");

                    OdgAutomaticStyles style = new OdgAutomaticStyles(textPStyleName);
                    textPStyle = style.getStyleByName(textPStyleName);
                }

                NodeList childNodes = el.getChildNodes();
                int childLength = childNodes.getLength();

                // An empty paragraph still yields one part, so the line break it stands for is
                // kept.
                if (childLength==0) {	// пустой абзац
                    OdgPartText opt = new OdgPartText();
                    opt.text = "";
                    opt.textPStyle = textPStyle;
                    opt.newLine = true;
                    partTexts.add(opt);
                }

                for (int j=0; j<childLength; j++) {
                    OdgPartText opt = new OdgPartText();    // part Text
                    opt.textPStyle = textPStyle;

                    Node span = childNodes.item(j);
                    String nodeValue = span.getNodeValue();
                    // Text nodes have a node value and become parts directly. Elements return null
                    // here and are handled below.
                    if (nodeValue!=null) {
                        opt.text = correctText(nodeValue);
                    }
                    else {
                        Element e = (Element) span;
                        String name = span.getNodeName();

                        if (name.equals("text:s")) {
                            // text:c gives the number of spaces, so text:c="3" gives three spaces;
                            // without it the part is one space.
                            opt.text = " ".repeat(e.hasAttribute("text:c") ? Integer.parseInt(e.getAttribute("text:c")) : 1);
                        }
                        else
                            if (name.equals("text:tab")) {
                                opt.text = "\t";
                            }
                            else
                            if (name.equals("text:line-break")) {
                                opt.text = "\n";
                            }
                            else {
                                // Any other child, such as a span, contributes its whole text
                                // content, which flattens nested markup into one part.
                                opt.text = correctText(e.getTextContent());
                            }

                        String textSpanStyleName = e.getAttribute("text:style-name");
                        OdgAutomaticStyles style = new OdgAutomaticStyles(textSpanStyleName);
                        opt.textSpanStyle = style.getStyleByName(textSpanStyleName);
                    }

                    // Only the last child gets the flag, so a paragraph with n children yields n
                    // parts with a single flag.
                    if ((j+1)==childLength)	{
                        opt.newLine = true;
                    }

                    partTexts.add(opt);
                }
            }
        }
    }

    /**
     * Assigns the reference, so both objects then use the same list and additions through either
     * one are seen by both.
     */
    public void clone(OdgText odgText) {
        partTexts = odgText.partTexts;
    }

    // Заменяет разделитель строк U+2028 на перевод строки
    private String correctText(String text) {
        // Null passes through unchanged.
        if (text==null) {
            return null;
        }

        StringBuilder correctedText = new StringBuilder();
        for (char symbol : text.toCharArray()) {
            if (symbol=='\u2028') {
                correctedText.append('\n');
            }
            else {
                correctedText.append(symbol);
            }
        }

        return correctedText.toString();
    }

    /**
     * Returns the internal list itself, not a copy.
     */
    public List<OdgPartText> getPartTexts() {
        return partTexts;
    }

}

/*
 * Converts paragraph formatting between the scheme model and ODF paragraph-property attributes,
 * and keeps the results in the inherited styles map. The constructors that take a Table, a
 * RectTextLine or a Paragraph write ODF values: a border string, centimetre lengths, percent line
 * heights and start/end/center alignment. The constructor that takes an Element works the other
 * way, reading an ODF style element back into model values: numeric alignment codes, line height
 * as a ratio, lengths converted through millimetres, and a numeric dash pattern. The alignment
 * words and border layout used when writing are the ones the Element constructor recognises. The
 * private helpers only fill the map for the constructor that calls them.
 */
package inform.agent.schemes.converters.odg.content;

import inform.agent.schemes.Paragraph;
import inform.agent.schemes.RectTextLine;
import inform.agent.schemes.Table;

import java.util.Set;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class OdgStyleParagraphProperties extends OdgProperties {

    /**
     * Builds only a fo:border value from a table's pen width, pattern and colour. For example,
     * width 2 with scale 0.5 and pattern 2 formats the product 1.0 through asStringWithPoint,
     * followed by dotted and the colour.
     */
    public OdgStyleParagraphProperties(Table table, double scale) {
        String[] attr = new String[3];
        // Border is written as width, line style and colour joined by single spaces, the order the
        // constructor taking an Element splits it back in. An unset width (-1) is written as 0.
        attr[0] = OdgUtils.asStringWithPoint(Math.max(table.lWidth, 0) * scale);
        // Patterns 1 to 4 get dash names. Pattern 0 and any other value fall back to solid, which
        // the Element constructor reads back as pattern -1.
        switch (table.PenPattern) {
            case 1:
                attr[1] = "dashed";
                break;
            case 2:
                attr[1] = "dotted";
                break;
            case 3:
                attr[1] = "dash-dot";
                break;
            case 4:
                attr[1] = "dash-dot-dot";
                break;
            default:
                attr[1] = "solid";
        }
        attr[2] = OdgUtils.getColor(table.pColor);
        String foBorder = String.join(" ", attr);
        styles.put("fo:border", foBorder);
    }

    /**
     * Writes tab position, margins, indent, line height and alignment for one text line, scaling
     * every length by schemeScale. The parent-paragraph block runs only when the line has a parent
     * paragraph, and everything after the early return runs only when it has a paragraph line.
     */
    public OdgStyleParagraphProperties(RectTextLine rtl, double schemeScale) {
        if (rtl.parentParagraph!=null) {
            Paragraph paragraph = rtl.parentParagraph;

            double value = paragraph.TabStopPosition;
            value *= schemeScale;    // масштаб текстовых прямоугольников
            // Unlike the Paragraph constructor, this constructor scales the tab position and
            // writes it even when it equals 15.
            styles.put("style:position", OdgUtils.asStringWithCentimeter(value));
            styles.put("loext:tab-stop-distance", "0cm");

            // Alignment is set from the paragraph first. The checkAlign call at the end overwrites
            // it with the line's own alignment whenever paragraphLine is present, so the
            // paragraph's value survives only for lines without one.
            checkAlign(paragraph.Align);
        }

        if (rtl.paragraphLine==null) {
            return;
        }

        RectTextLine.ParagraphLine pl = rtl.paragraphLine;
        double value;

        // Левый отступ от границы фрейма в сантиметрах.
        if (pl.leftIndent!=0) {
            // Zero values are skipped throughout, leaving the key unset rather than writing a zero
            // length. For example, leftIndent 4 with scale 0.5 passes 2.0 to
            // asStringWithCentimeter.
            value = pl.leftIndent * schemeScale;
            styles.put("fo:margin-left", OdgUtils.asStringWithCentimeter(value));
        }

        // Правый отступ от границы фрейма в сантиметрах.
        if (pl.rightIndent!=0) {
            value = pl.rightIndent * schemeScale;
            styles.put("fo:margin-right", OdgUtils.asStringWithCentimeter(value));
        }

        // Отступ после абзаца. Является полем интерлиньяжа в сантиметрах.
        if (pl.spaceAfter!=0) {
            value = pl.spaceAfter * schemeScale;
            styles.put("fo:margin-bottom", OdgUtils.asStringWithCentimeter(value));
        }

        // Отступ перед абзацем. Является полем интерлиньяжа в сантиметрах.
        if (pl.spaceBefore!=0) {
            value = pl.spaceBefore * schemeScale;
            styles.put("fo:margin-top", OdgUtils.asStringWithCentimeter(value));
        }

        // Отступ первой строки абзаца в сантиметрах.
        if (pl.firstIndent!=0) {
            value = pl.firstIndent * schemeScale;
            styles.put("fo:text-indent", OdgUtils.asStringWithCentimeter(value));
        }

        // % высоты строки.
        if (pl.lineSpacing != 1.0) {
            // Only exactly 1.0 counts as the default. The sign is dropped and the ratio becomes a
            // percent by string concatenation, so 1.5 and -1.5 both give "150.0%", and -1.0 gives
            // "100.0%".
            double lineSpacing = Math.abs(pl.lineSpacing);
            styles.put("fo:line-height", (lineSpacing * 100) + "%");
        }

        checkAlign(pl.align);
    }

    /**
     * Writes line height, tab stop and alignment from a paragraph alone. No scale is applied here,
     * so TabStopPosition reaches asStringWithCentimeter unchanged.
     */
    public OdgStyleParagraphProperties(Paragraph paragraph) {
        // Written first so the key is always present; the block below replaces it when spacing
        // differs from 1, so 2 gives "200.0%".
        styles.put("fo:line-height", "100%");

        // % высоты строки.
        if (paragraph.LineSpacing!=1) {
            double lineSpacing = Math.abs(paragraph.LineSpacing);
            styles.put("fo:line-height", (lineSpacing * 100) + "%");
        }

        // A tab position of exactly 15 is treated as the default and produces neither tab key.
        if (paragraph.TabStopPosition!=15) {
            double value = paragraph.TabStopPosition;
            styles.put("style:position", OdgUtils.asStringWithCentimeter(value));
            styles.put("loext:tab-stop-distance", "0cm");
        }

        checkAlign(paragraph.Align);
    }

    /**
     * Reads an ODF paragraph-properties element into model units. Defaults are seeded only for
     * keys that the parent style's properties lack, so inherited values are not masked, and
     * attributes present on the element then overwrite both. parentStyle may be null or have no
     * style, in which case every default is seeded.
     */
    public OdgStyleParagraphProperties(Element element, OdgParentStyle parentStyle) {
        Set<String> parentAttrs = null;
        if (parentStyle!=null && parentStyle.style!=null) {
            OdgProperties properties = parentStyle.style.getStyleProperty();
            parentAttrs = properties.styles.keySet();
        }

        if (parentAttrs==null || !parentAttrs.contains("fo:line-height")) {
            styles.put("fo:line-height", "1");
        }

        if (parentAttrs==null || !parentAttrs.contains("fo:margin-left")) {
            styles.put("fo:margin-left", "0");
        }

        if (parentAttrs==null || !parentAttrs.contains("fo:margin-right")) {
            styles.put("fo:margin-right", "0");
        }

        if (parentAttrs==null || !parentAttrs.contains("fo:margin-top")) {
            styles.put("fo:margin-top", "0");
        }
        if (parentAttrs==null || !parentAttrs.contains("fo:margin-bottom")) {
            styles.put("fo:margin-bottom", "0");
        }
        if (parentAttrs==null || !parentAttrs.contains("fo:text-indent")) {
            styles.put("fo:text-indent", "0");
        }
        if (parentAttrs==null || !parentAttrs.contains("style:tab-stop")) {
            styles.put("style:tab-stop", "15");
        }

        if (element.hasAttribute("fo:text-align")) {
            String value = element.getAttribute("fo:text-align");

            // Maps alignment words to the codes that checkAlign writes from: end or right become
            // 1, center becomes 2, and start, left or anything unrecognised becomes 0. The code is
            // stored as a digit string.
            byte align = 0;
            switch (value) {
                case "end":
                case "right":
                    align = 1;
                    break;
                case "center":
                    align = 2;
                    break;
                case "start":
                case "left":
                default:
                    break;
            }

            styles.put("fo:text-align", String.valueOf(align));
        }

        if (element.hasAttribute("fo:line-height")) {
            String value = element.getAttribute("fo:line-height");

            double percent = OdgUtils.parsePercentValue(value);
            // The parsed percent is stored as a ratio, so a parsed 150 becomes "1.5", in the same
            // form as the default "1".
            styles.put("fo:line-height", String.valueOf(percent/100));
        }

        if (element.hasAttribute("fo:margin-left")) {
            String value = element.getAttribute("fo:margin-left");
            // Margins and indent go through convertText, so they are stored as plain millimetre
            // numbers in string form with no unit.
            styles.put("fo:margin-left", convertText(value));
        }

        if (element.hasAttribute("fo:margin-right")) {
            String value = element.getAttribute("fo:margin-right");
            styles.put("fo:margin-right", convertText(value));
        }

        if (element.hasAttribute("fo:margin-top")) {
            String value = element.getAttribute("fo:margin-top");
            styles.put("fo:margin-top", convertText(value));
        }
        if (element.hasAttribute("fo:margin-bottom")) {
            String value = element.getAttribute("fo:margin-bottom");
            styles.put("fo:margin-bottom", convertText(value));
        }

        if (element.hasAttribute("fo:text-indent")) {
            String value = element.getAttribute("fo:text-indent");
            styles.put("fo:text-indent", convertText(value));
        }

        if (element.hasAttribute("fo:border")) {
            String value = element.getAttribute("fo:border");
            String[] values = value.split(" ");
            if (values.length==1) {    // нет бордюра
                // A single token is not parsed; the fixed string is stored instead.
                styles.put("fo:border", "0 5 #000000");
            }
            else {
                // Expects width, style and colour tokens; a missing colour is black. Solid and
                // unknown styles leave the pattern at -1.
                double lWidth = OdgUtils.parseParagraphValue(values[0]) * 0.62240969;
                int PenPattern = -1;
                switch (values[1]) {
                    case "dashed"    : PenPattern = 1; break;
                    case "dotted"    : PenPattern = 2; break;
                    case "dash-dot"  : PenPattern = 3; break;
                    case "dash-dot-dot" : PenPattern = 4; break;
                }
                // Stores width, pattern and colour joined by spaces. For example, "2 dashed
                // #ff0000", if its width parses to 2, is stored as 1.24481938, 1 and #ff0000.
                styles.put("fo:border", String.format("%s %s %s", String.valueOf(lWidth), PenPattern, values.length > 2 ? values[2] : "#000000"));
            }
        }

        // Child content is read only for tab stops.
        if (element.hasChildNodes()) {
            getTabNodes(element);
        }
    }

    /**
     * Parses an ODF length with parseSizeValue, converts it with asMillimeters and returns the
     * number as a plain string.
     */
    private String convertText(String text) {
        double value = OdgUtils.parseSizeValue(text);
        value = OdgUtils.asMillimeters(value);
        return String.valueOf(value);
    }

    /**
     * Stores the position of the first tab stop found under the element's first element child,
     * converted the same way as in convertText. Later tab stops are ignored because the loop
     * returns after the first one.
     */
    private void getTabNodes(Element element) {
        NodeList nl = element.getChildNodes();
        if (nl.getLength()<=0) {
            return;
        }

        // The first element child is read as the tab-stop list; text between elements is skipped.
        Node el = nl.item(0);
        for (int k = 1; el.getNodeType()!=Node.ELEMENT_NODE && k < nl.getLength(); k++) {
            el = nl.item(k);
        }
        // Reached when every child is a non-element node. The tab-stop default or the inherited
        // value then stays.
        if (el.getNodeType()!=Node.ELEMENT_NODE) {
            return;
        }

        NodeList list = el.getChildNodes();
        Node node;
        int length = list.getLength();
        for (int i=0; i<length; i++) {
            node = list.item(i);
            if (node.getNodeType()!=Node.ELEMENT_NODE) {
                continue;
            }

            Element tab = (Element)node;
            String position = tab.getAttribute("style:position");
            double stylePosition = OdgUtils.parseSizeValue(position);

            double value = OdgUtils.asMillimeters(stylePosition);
            styles.put("style:tab-stop", String.valueOf(value));
            return;
        }
    }

    /**
     * Maps model alignment codes to ODF words: 1 becomes end, 2 becomes center, and any other
     * value, including 0, becomes start. It always writes fo:text-align, replacing any earlier
     * value.
     */
    private void checkAlign(int value) {
        switch (value) {
            case 1:
                styles.put("fo:text-align", "end");
                break;
            case 2:
                styles.put("fo:text-align", "center");
                break;
            default:
                styles.put("fo:text-align", "start");
        }
    }

}

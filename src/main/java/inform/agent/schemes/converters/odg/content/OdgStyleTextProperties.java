/*
 * Converts character formatting between the scheme model and ODF text-property attributes held in
 * the inherited styles map. The PartTextLine and Paragraph constructors write ODF values: colours
 * as #rrggbb, font size as a pt string made by dividing the scaled height by 0.3527, and one
 * attribute for each set bit of the four-bit style mask, starting from 18pt Liberation Sans in
 * black. The Element constructor goes the other way. It multiplies the size by 0.3527, turns sub
 * and super positions into codes 1 and 2, and folds the weight, style, underline and line-through
 * attributes back into one mask stored under fo:font-style.
 */
package inform.agent.schemes.converters.odg.content;

import inform.agent.schemes.Paragraph;
import inform.agent.schemes.PhxLayer;
import inform.agent.schemes.RectTextLine;
import inform.agent.schemes.converters.odg.styles.OdgOfficeFontFaceDecls;

import java.util.Set;

import org.w3c.dom.Element;

public class OdgStyleTextProperties extends OdgProperties {

    /**
     * Writes the formatting of one run of a text line. The defaults go in first so that any field
     * left null or zero keeps them.
     */
    public OdgStyleTextProperties(RectTextLine.PartTextLine part, double scale) {
        styles.put("fo:font-size", 	"18pt");
        styles.put("style:font-name", "Liberation Sans");
        styles.put("fo:color", "#000000");
        String foColor;
        if (part.fontColor!=null) {
            // Masking with 0xFFFFFF drops the top byte so that %06x yields six hex digits; for
            // example, 0xFFFF0000 becomes "#ff0000".
            foColor = String.format("#%06x", (part.fontColor.getRGB() & 0xFFFFFF));
            styles.put("fo:color", foColor);
        }

        if (part.fontBgColor!=null) {
            foColor = String.format("#%06x", (part.fontBgColor.getRGB() & 0xFFFFFF));
            styles.put("fo:background-color", foColor);
        }

        if (part.fontName!=null) {
            styles.put("style:font-name", part.fontName);
        }

        if (part.fontHeight!=0) {
            double fontSize = part.fontHeight * scale;	// масштаб текстовых прямоугольников
            // For example, fontHeight 5 at scale 1 gives 5 / 0.3527, about 14.176, written as the
            // full double text followed by "pt".
            String foFontSize = String.valueOf(fontSize/0.3527);
            String fontSizePt = foFontSize.concat("pt");
            styles.put("fo:font-size", fontSizePt);
        }

        // Стиль шрифта:
        //    0 - нет (используется по умолчанию);
        //    1 - выделение полужирным начертанием;
        //    2 - курсивное начертание;
        //    4 - подчеркнутый текст;
        //    8 - текст, перечеркнутый горизонтальной линией.
        byte foFontStyle = part.fontStyle;
        // Bits are tested independently, so a style of 5 sets both bold and underline.
        if ((foFontStyle & 0b0001)!=0) {
            styles.put("fo:font-weight", "bold");	// выделение полужирным начертанием;
        }

        if ((foFontStyle & 0b0010)!=0) {
            styles.put("fo:font-style", "italic");	// курсивное начертание;
        }

        if ((foFontStyle & 0b0100)!=0) {
            styles.put("style:text-underline-style", "solid");	// подчеркнутый текст;
        }

        if ((foFontStyle & 0b1000)!=0) {
            styles.put("style:text-line-through-style", "solid");	// текст, перечеркнутый горизонтальной линией.
        }

        // Codes other than 1 and 2 leave style:text-position unset.
        switch (part.ssScript) {
            case 1:    // нижний индекс
                styles.put("style:text-position", "sub 58%");
                break;
            case 2:    // верхний индекс
                styles.put("style:text-position", "super 58%");
                break;
        }
    }

    /**
     * Writes paragraph-wide formatting taken from the paragraph, its first line and the layer.
     * Lines must hold at least one element, and that line's FontName must be non-null, because
     * both are dereferenced without checks.
     */
    public OdgStyleTextProperties(Paragraph paragraph, PhxLayer layer, double scale) {
        styles.put("fo:font-size", 	"18pt");
        styles.put("style:font-name", "Liberation Sans");
        styles.put("fo:color", "#000000");

        // Высота шрифта.
        if (paragraph.lfHeight!=0) {
            double fontSize = paragraph.lfHeight * scale;	// масштаб текстовых прямоугольников
            String foFontSize = String.valueOf(fontSize/0.3527);
            String fontSizePt = foFontSize.concat("pt");
            styles.put("fo:font-size", fontSizePt);
        }

        // Прозрачность текста в процентах: 100% прозрачности означает, что текст становится невидимым,
        // а 0% - текст становится полностью непрозрачным.
        if (paragraph.TransparentText!=0) {
            styles.put("loext:opacity", OdgUtils.asStringWithPercent(paragraph.TransparentText));
        }

        // Only the first line supplies the font name, colour and style for the whole paragraph.
        RectTextLine line = paragraph.Lines.get(0);

        // Шрифт шрифтового прямоугольника.
        if (!line.FontName.equals("Liberation Sans")) {
            styles.put("style:font-name", line.FontName);
        }

        String foColor;
        // The line's colour takes precedence, and the layer's colour is used only when the line
        // has none. Black remains when neither is set.
        if (line.FontColor!=null) {
            foColor = String.format("#%06x", (line.FontColor.getRGB() & 0xFFFFFF));
            styles.put("fo:color", foColor);
        }
        else
        if (layer.FontColor!=null) {
            foColor = String.format("#%06x", (layer.FontColor.getRGB() & 0xFFFFFF));
            styles.put("fo:color", foColor);
        }

        // Стиль шрифта:
        //    0 - нет (используется по умолчанию);
        //    1 - выделение полужирным начертанием;
        //    2 - курсивное начертание;
        //    4 - подчеркнутый текст;
        //    8 - текст, перечеркнутый горизонтальной линией.
        byte foFontStyle = line.FontStyle;
        if ((foFontStyle & 0b0001)!=0) {
            styles.put("fo:font-weight", "bold");	// выделение полужирным начертанием;
        }

        if ((foFontStyle & 0b0010)!=0) {
            styles.put("fo:font-style", "italic");	// курсивное начертание;
        }

        if ((foFontStyle & 0b0100)!=0) {
            styles.put("style:text-underline-style", "solid");	// подчеркнутый текст;
        }

        if ((foFontStyle & 0b1000)!=0) {
            styles.put("style:text-line-through-style", "solid");	// текст, перечеркнутый горизонтальной линией.
        }
    }

    /**
     * Reads an ODF text-properties element into model values. Defaults are seeded only for keys
     * the parent style lacks, and the element's own attributes then overwrite them.
     */
    public OdgStyleTextProperties(Element element, OdgParentStyle parentStyle) {
        Set<String> parentAttrs = null;
        if (parentStyle!=null && parentStyle.style!=null) {
            OdgProperties properties = parentStyle.style.getStyleProperty();
            parentAttrs = properties.styles.keySet();
        }

        if (parentAttrs==null || !parentAttrs.contains("fo:font-size")) {
            // 6.3486 equals 18 × 0.3527, the writers' 18pt default passed through the same factor
            // used on read.
            styles.put("fo:font-size", "6.3486");
        }

        if (parentAttrs==null || !parentAttrs.contains("style:font-name")) {
            styles.put("style:font-name", "Liberation Sans");
        }

        if (parentAttrs==null || !parentAttrs.contains("style:text-position")) {
            styles.put("style:text-position", "0");
        }

        if (parentAttrs==null || !parentAttrs.contains("fo:color")) {
            styles.put("fo:color", "#000000");
        }

        if (element.hasAttribute("fo:font-size")) {
            String value = element.getAttribute("fo:font-size");

            // Reverses the writers' division, so a value that parses to 14.176 gives about 5.0.
            double foFontSize = OdgUtils.parseParagraphValue(value) * 0.3527;
            styles.put("fo:font-size", String.valueOf(foFontSize));
        }

        if (element.hasAttribute("style:font-name")) {
            String styleFontName = element.getAttribute("style:font-name");
            styles.put("style:font-name", OdgOfficeFontFaceDecls.getFontFamily(styleFontName));
        }

        if (element.hasAttribute("style:text-position")) {
            String styleScript = element.getAttribute("style:text-position");

            // The codes match ssScript on the write side: 1 for subscript, 2 for superscript and 0
            // for anything else.
            if (styleScript.contains("sub")) {
                styles.put("style:text-position", "1");
            }
            else
            if (styleScript.contains("super")) {
                styles.put("style:text-position", "2");
            }
            else {
                styles.put("style:text-position", "0");
            }
        }

        if (element.hasAttribute("fo:background-color")) {
            String styleBgColor = element.getAttribute("fo:background-color");
            // Colour strings are copied exactly as they appear, with no normalising.
            styles.put("fo:background-color", styleBgColor);
        }

        if (element.hasAttribute("fo:color")) {
            String foColor = element.getAttribute("fo:color");
            styles.put("fo:color", foColor);
        }

        // Rebuilds the style bitmask. A bit whose attribute the element lacks keeps the parent's
        // value; the others are cleared and each is added at most once, so += acts as OR.
        byte fontStyle = 0;
        if (parentAttrs!=null && parentAttrs.contains("fo:font-style")) {
            // The parent's fo:font-style must hold a mask number, as this constructor stores it,
            // because Byte.parseByte throws on a word such as "italic".
            fontStyle = Byte.parseByte(parentStyle.style.getStyleProperty().styles.get("fo:font-style"));
            String[] attrs = {"fo:font-weight", "fo:font-style", "style:text-underline-style", "style:text-line-through-style"};
            for (int i=0; i<attrs.length; i++) {
                if (element.hasAttribute(attrs[i])) {
                    // Index i matches bit 1 << i: weight is bit 0, style bit 1, underline bit 2
                    // and line-through bit 3. For example, a parent mask of 5 with
                    // fo:font-weight="normal" clears bit 0 to give 4, and the checks below add
                    // nothing, leaving underline only.
                    fontStyle &= ~(1 << i);
                }
            }
        }
        if (element.hasAttribute("fo:font-weight") &&
            element.getAttribute("fo:font-weight").equals("bold")) {
            fontStyle += 0b0001;    // выделение полужирным начертанием;
        }

        if (element.hasAttribute("fo:font-style") &&
            element.getAttribute("fo:font-style").equals("italic")) {
            fontStyle += 0b0010;    // курсивное начертание;
        }

        // Any underline or line-through value other than "none" sets the bit, whereas weight and
        // style need exactly "bold" and "italic".
        if (element.hasAttribute("style:text-underline-style") &&
            !element.getAttribute("style:text-underline-style").equals("none")) {
            fontStyle += 0b0100;    // подчеркнутый текст;
        }

        if (element.hasAttribute("style:text-line-through-style") &&
            !element.getAttribute("style:text-line-through-style").equals("none")) {
            fontStyle += 0b1000;    // текст, перечеркнутый горизонтальной линией.
        }

        // fo:font-style always ends up holding the decimal mask, which is 0 when no bit is set.
        styles.put("fo:font-style", String.valueOf(fontStyle));
    }

}

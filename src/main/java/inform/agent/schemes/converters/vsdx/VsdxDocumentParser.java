/*
 * Reads a document whose root the constructor keeps. getColorEntries maps every ColorEntry IX to
 * its RGB text. getStyles builds one VsdxStyle per StyleSheet, keyed by ID in document order. Each
 * style gets its parent style IDs through parentId, its sheet cells, and its section rows through
 * rows and firstRow. Rows are cell maps with IX and Del added.
 */
package inform.agent.schemes.converters.vsdx;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Reads visio/document.xml: the colour table and the style sheets.
 */
public class VsdxDocumentParser {
    private final Element root;

    VsdxDocumentParser(Document document) {
        root = document.getDocumentElement();
    }

    /**
     * ColorEntry IX to its RGB value.
     */
    public Map<String, String> getColorEntries() {
        Map<String, String> result = new HashMap<>();
        for (Element colors : VsdxParser.getElementsByLocalName(root, "Colors")) {
            for (Element entry : VsdxParser.getElementsByLocalName(colors, "ColorEntry")) {
                // Absent attributes read as empty strings; a repeated IX keeps the last RGB.
                result.put(entry.getAttribute("IX"), entry.getAttribute("RGB"));
            }
        }
        return result;
    }

    public Map<String, VsdxStyle> getStyles() {
        Map<String, VsdxStyle> result = new LinkedHashMap<>();
        for (Element sheets : VsdxParser.getElementsByLocalName(root, "StyleSheets")) {
            for (Element sheet : VsdxParser.getElementsByLocalName(sheets, "StyleSheet")) {
                VsdxStyle style = new VsdxStyle();
                style.ID = sheet.getAttribute("ID");
                // NameU is preferred; Name is used only when NameU is absent.
                style.Name = sheet.hasAttribute("NameU") ? sheet.getAttribute("NameU") : sheet.getAttribute("Name");
                // A sheet that names itself as parent gets null, the same as naming none.
                style.LineStyleID = parentId(sheet, "LineStyle", style.ID);
                style.FillStyleID = parentId(sheet, "FillStyle", style.ID);
                style.TextStyleID = parentId(sheet, "TextStyle", style.ID);
                style.cellValues = VsdxParser.cellMap(sheet);
                // Character and Paragraph keep only their first row; both gradient sections keep
                // every row.
                style.characterValues = firstRow(sheet, "Character");
                style.paragraphValues = firstRow(sheet, "Paragraph");
                style.fillGradientValues = rows(sheet, "FillGradient");
                style.lineGradientValues = rows(sheet, "LineGradient");
                // A repeated ID replaces the earlier style but keeps its place in the map's order.
                result.put(style.ID, style);
            }
        }
        return result;
    }

    /**
     * The parent style, or null where the sheet names none or itself.
     */
    private static String parentId(Element sheet, String attribute, String ownId) {
        String id = sheet.getAttribute(attribute);
        // getAttribute gives an empty string for an absent attribute, so both cases are tested
        // together.
        return id.isEmpty() || id.equals(ownId) ? null : id;
    }

    private static Map<String, String> firstRow(Element sheet, String section) {
        List<Map<String, String>> rows = rows(sheet, section);
        // rows returns null rather than an empty list, so this check is what keeps get(0) from
        // failing on a section without rows.
        return rows == null ? null : rows.get(0);
    }

    /**
     * The rows of the section as cell maps with the keys "IX" and "Del" besides; null without rows.
     */
    private static List<Map<String, String>> rows(Element sheet, String section) {
        List<Map<String, String>> result = new ArrayList<>();
        for (Element s : VsdxParser.getSections(sheet, section)) {
            for (Element row : VsdxParser.getElementsByLocalName(s, "Row")) {
                Map<String, String> values = VsdxParser.cellMap(row);
                // IX is always put, and is empty for a row without one; Del is added only when
                // present, so its absence marks a row not deleted. Both overwrite any cell of the
                // same name.
                values.put("IX", row.getAttribute("IX"));
                if (row.hasAttribute("Del")) {
                    values.put("Del", row.getAttribute("Del"));
                }
                result.add(values);
            }
        }
        // null instead of an empty list, which firstRow relies on.
        return result.isEmpty() ? null : result;
    }
}

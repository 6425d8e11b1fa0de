/*
 * Fills a VsdxShape from one Shape element. The master's shape is taken over first, and then the
 * shape's own attributes, cells and sections are laid over it, so a value set on the shape wins
 * over the inherited one. Most sections are merged row by row into the inherited rows, matched by
 * IX or by name, with unmatched rows appended. Text children are recorded in document order, and
 * ForeignData keeps the bytes of its related part plus, for an embedded XLS workbook, the charts
 * read from it with Apache POI. Child shapes get their own parser over the same VsdxParser and
 * relationship map and are parsed recursively.
 */
package inform.agent.schemes.converters.vsdx;

import inform.adt.InformException;
import inform.agent.Core;

import java.io.ByteArrayInputStream;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.poi.hssf.usermodel.HSSFChart;
import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.util.CellRangeAddressBase;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Reads one Shape element: the master it comes from, its cells, its sections, text, foreign data
 * and child shapes. Inherited values come first and the shape's own ones are laid over them.
 */
public class VsdxShapeParser {
    /**
     * Handed to setCells with the shape as the names to leave out. The attribute-backed ones are
     * set from Shape attributes in parseShape, and FPinX/FPinY come from the F formulas of the
     * PinX/PinY cells.
     */
    private static final Set<String> NOT_CELLS = Set.of("ID", "Master", "MasterShape", "Del", "Name", "Type",
        "LineStyle", "FillStyle", "TextStyle", "FPinX", "FPinY", "PreferredCharacterIX", "PreferredParagraphIX");
    /**
     * Group 1 is the text before "!SheetRef()" up to the previous comma or parenthesis. For
     * example ",'Sheet.3'!SheetRef()" gives "'Sheet.3'"; parseRelationships then trims it and
     * removes the quotes.
     */
    private static final Pattern SHEET_REF = Pattern.compile("([^,(]+)!SheetRef\\(\\)");

    private final VsdxParser vsdxParser;
    private final Element shapeNode;
    /**
     * Maps a relationship id of the part holding this shape to its target path; parseForeignData
     * uses it to resolve the Rel of ForeignData, and it is passed unchanged to child parsers.
     */
    private final Map<String, String> rels;

    VsdxShapeParser(VsdxParser vsdxParser, Element shapeNode, Map<String, String> rels) {
        this.vsdxParser = vsdxParser;
        this.shapeNode = shapeNode;
        this.rels = rels;
    }

    /**
     * The parser of the master named by the shape's Master attribute, or null.
     */
    public VsdxMasterParser getMasterParser() {
        // A shape without a Master attribute has no master parser, and applyMaster then falls back
        // to MasterShape alone.
        if (!shapeNode.hasAttribute("Master")) {
            return null;
        }
        try {
            return vsdxParser.getMasterParser(shapeNode.getAttribute("Master"));
        } catch (Exception e) {
            // Any failure of the lookup is rethrown wrapped as an InformException.
            throw InformException.wrap(e);
        }
    }

    /**
     * Shapes converted from the old binary format need no correction that is known.
     */
    public static void correctShape(VsdxShape shape) {
    }

    private String attribute(String name) {
        // Separates an absent attribute (null) from an empty one, since DOM getAttribute returns
        // "" for both.
        return shapeNode.hasAttribute(name) ? shapeNode.getAttribute(name) : null;
    }

    /**
     * masterParser may be null; pass getMasterParser() of this parser, as the loop over child
     * shapes does.
     */
    public void parseShape(VsdxShape s, boolean inMaster, VsdxMasterParser masterParser) {
        s.ID = attribute("ID");
        s.Master = attribute("Master");
        s.MasterShape = attribute("MasterShape");
        // Must run before the attribute reads below, which replace an inherited value only when
        // the shape has its own attribute.
        applyMaster(s, masterParser);
        // Name is preferred, then NameU, and otherwise the name taken from the master stays.
        s.Name = attribute("Name") != null ? attribute("Name") : attribute("NameU") != null ? attribute("NameU") : s.Name;
        s.Type = attribute("Type") != null ? attribute("Type") : s.Type;
        s.LineStyle = attribute("LineStyle") != null ? attribute("LineStyle") : s.LineStyle;
        s.FillStyle = attribute("FillStyle") != null ? attribute("FillStyle") : s.FillStyle;
        s.TextStyle = attribute("TextStyle") != null ? attribute("TextStyle") : s.TextStyle;
        s.Del = attribute("Del") != null ? attribute("Del") : s.Del;

        VsdxParser.setCells(s, shapeNode, NOT_CELLS);
        for (Element cell : VsdxParser.getElementsByLocalName(shapeNode, "Cell")) {
            String n = cell.getAttribute("N");
            // A cell with an empty or missing V is passed to protectAttr under its N.
            if (cell.getAttribute("V").isEmpty()) {
                s.protectAttr(n);
            }
            if ("PinX".equals(n) && cell.hasAttribute("F")) {
                s.FPinX = cell.getAttribute("F");
            } else if ("PinY".equals(n) && cell.hasAttribute("F")) {
                s.FPinY = cell.getAttribute("F");
            } else if ("Relationships".equals(n)) {
                // The F formula of the Relationships cell is split into one entry per DEPENDSON; a
                // missing F reads as "" and gives an empty list.
                s.Relationships = parseRelationships(cell.getAttribute("F"));
            }
        }
        // Sections are read after applyMaster, so the find* lookups in parseSection see the rows
        // inherited from the master.
        for (Element section : VsdxParser.getElementsByLocalName(shapeNode, "Section")) {
            parseSection(s, section);
        }
        Element text = VsdxParser.getElementByLocalName(shapeNode, "Text");
        if (text != null) {
            s.TextInfo = new ArrayList<>();
            // Every child node of Text is kept in order: elements with their local name and
            // attributes, and other nodes (such as text) with their node name and value.
            for (Node n = text.getFirstChild(); n != null; n = n.getNextSibling()) {
                VsdxShape.VsdxTextInfo info = new VsdxShape.VsdxTextInfo();
                info.nodeType = n.getNodeType();
                info.name = n instanceof Element ? n.getLocalName() : n.getNodeName();
                if (n instanceof Element) {
                    info.attributes = new HashMap<>();
                    for (int i = 0; i < n.getAttributes().getLength(); i++) {
                        Node a = n.getAttributes().item(i);
                        info.attributes.put(a.getNodeName(), a.getNodeValue());
                    }
                } else {
                    info.content = n.getNodeValue();
                }
                s.TextInfo.add(info);
            }
        }
        // Text is derived only when TextInfo is present; a shape without a Text element and no
        // TextInfo keeps whatever Text it already had.
        if (s.TextInfo != null) {
            s.Text = s.getTextContent();
        }
        Element foreign = VsdxParser.getElementByLocalName(shapeNode, "ForeignData");
        if (foreign != null) {
            parseForeignData(s, foreign);
        }
        Element children = VsdxParser.getElementByLocalName(shapeNode, "Shapes");
        if (children != null) {
            s.shapes = new VsdxShapes();
            for (Element child : VsdxParser.getElementsByLocalName(children, "Shape")) {
                // Each child gets this shape as parent and the same page, and a separate parser so
                // that its own Master attribute picks its master.
                VsdxShape c = new VsdxShape(s.vsdx, s, s.page);
                VsdxShapeParser parser = new VsdxShapeParser(vsdxParser, child, rels);
                parser.parseShape(c, inMaster, parser.getMasterParser());
                s.shapes.add(c);
            }
        }
    }

    /**
     * Takes over the master shape: the only (or the MasterShape-named) shape of the master, or for
     * a child of an instance the shape that its ancestors' masters hold under MasterShape.
     */
    private void applyMaster(VsdxShape s, VsdxMasterParser masterParser) {
        VsdxShape masterShape = null;
        if (masterParser != null) {
            // Every shape of the master is checked, and the last match is kept. A master holding
            // exactly one shape matches it whatever MasterShape says; otherwise only the shape
            // whose ID equals MasterShape matches, so with none equal masterShape stays null.
            VsdxMaster master = vsdxParser.getVsdxMaster(masterParser, s.vsdx);
            for (VsdxShape m : master.shapes) {
                if (master.shapes.size() == 1 || m.ID != null && m.ID.equals(s.MasterShape)) {
                    masterShape = m;
                }
            }
            if (masterShape != null) {
                // BaseID and UniqueID of the master are written onto the matched master shape
                // itself, or set to null when the master lacks them.
                masterShape.BaseID = masterParser.hasMasterAttribute("BaseID") ? masterParser.getMasterAttribute("BaseID") : null;
                masterShape.UniqueID = masterParser.hasMasterAttribute("UniqueID") ? masterParser.getMasterAttribute("UniqueID") : null;
            }
            // The master is recorded even when no shape of it matched.
            s.master = master;
        } else if (s.MasterShape != null) {
            // Without a master of its own, a shape that names a MasterShape looks it up through
            // findMasterShape.
            masterShape = s.findMasterShape(s.MasterShape, false);
        }
        // Called even when no master shape was found, in which case null is passed.
        s.applyMaster(masterShape);
    }

    /**
     * SUM(DEPENDSON(t, Sheet.a!SheetRef(), ...), ...) to one entry {t, a, ...} per DEPENDSON; a
     * sheet named otherwise than Sheet.N is kept by its name.
     */
    private static List<String[]> parseRelationships(String formula) {
        // For "SUM(DEPENDSON(5,Sheet.3!SheetRef(),Sheet.7!SheetRef()))" the split gives "SUM(" and
        // "5,Sheet.3!SheetRef(),Sheet.7!SheetRef()))". Chunk 0 is skipped, the text before the
        // first comma gives "5", and the two sheet refs give "3" and "7", so the result is {"5",
        // "3", "7"}. A formula without DEPENDSON gives an empty list.
        List<String[]> result = new ArrayList<>();
        String[] chunks = formula.split("DEPENDSON\\(");
        for (int i = 1; i < chunks.length; i++) {
            List<String> entry = new ArrayList<>();
            entry.add(chunks[i].split(",")[0].trim());
            Matcher m = SHEET_REF.matcher(chunks[i]);
            while (m.find()) {
                String sheet = m.group(1).trim().replace("'", "");
                entry.add(sheet.startsWith("Sheet.") ? sheet.substring("Sheet.".length()) : sheet);
            }
            result.add(entry.toArray(new String[0]));
        }
        return result;
    }

    private void parseSection(VsdxShape s, Element section) {
        String name = section.getAttribute("N");
        List<Element> rows = VsdxParser.getElementsByLocalName(section, "Row");
        // The section is chosen by its N attribute; unknown sections are skipped.
        switch (name) {
            case "Character":
                if (s.Characters == null) {
                    s.Characters = new ArrayList<>();
                }
                for (Element row : rows) {
                    // Rows are matched by IX against Characters already on the shape, which holds
                    // those inherited from the master; only unmatched rows are appended, and the
                    // row's cells are then laid over the match.
                    VsdxCharacter c = s.findCharacterById(row.getAttribute("IX"));
                    if (c == null) {
                        c = new VsdxCharacter();
                        c.IX = row.getAttribute("IX");
                        s.Characters.add(c);
                    }
                    VsdxParser.setCells(c, row, Set.of("IX"));
                }
                break;
            case "Paragraph":
                if (s.Paragraphs == null) {
                    s.Paragraphs = new ArrayList<>();
                }
                for (Element row : rows) {
                    VsdxParagraph p = s.findParagraphById(row.getAttribute("IX"));
                    if (p == null) {
                        p = new VsdxParagraph();
                        p.IX = row.getAttribute("IX");
                        s.Paragraphs.add(p);
                    }
                    VsdxParser.setCells(p, row, Set.of("IX"));
                }
                break;
            case "Tabs": {
                // Rows are gathered into a new VsdxTabs first and then merged by IX into the
                // shape's tabs, where a tab's set values replace the existing ones.
                VsdxTabs tabs = new VsdxTabs();
                for (Element row : rows) {
                    VsdxTabs.VsdxTab tab = new VsdxTabs.VsdxTab();
                    tab.IX = row.getAttribute("IX");
                    VsdxParser.setCells(tab, row, Set.of("IX"));
                    tabs.TabList.add(tab);
                }
                if (s.Tabs == null) {
                    s.Tabs = new VsdxTabs();
                }
                s.Tabs.applyProperties(tabs);
                break;
            }
            case "Property":
                for (Element row : rows) {
                    VsdxProperty p = new VsdxProperty();
                    // The row's N attribute is the property name; a missing Del stays null so it
                    // cannot override an inherited Del.
                    p.Name = row.getAttribute("N");
                    p.Del = row.hasAttribute("Del") ? row.getAttribute("Del") : null;
                    VsdxParser.setCells(p, row, Set.of("Name", "Del"));
                    VsdxProperty inherited = s.findPropertyByName(p.Name);
                    // A property inherited under the same name is updated in place, with each set
                    // field of the new row replacing the old value; the new row object itself is
                    // then dropped.
                    if (inherited != null) {
                        inherited.applyProperties(p);
                    } else {
                        s.Properties.add(p);
                    }
                }
                break;
            case "Actions":
                for (Element row : rows) {
                    VsdxAction a = new VsdxAction();
                    a.Name = row.getAttribute("N");
                    Element action = cell(row, "Action");
                    // Only the F formula of the row's Action cell is kept; a missing cell or F
                    // gives null.
                    a.ActionFormula = action == null || !action.hasAttribute("F") ? null : action.getAttribute("F");
                    VsdxAction inherited = s.findActionByName(a.Name);
                    if (inherited != null) {
                        inherited.applyProperties(a);
                    } else {
                        s.Actions.add(a);
                    }
                }
                break;
            case "Field":
                for (Element row : rows) {
                    VsdxField f = s.findFieldById(row.getAttribute("IX"));
                    if (f == null) {
                        f = new VsdxField(row.getAttribute("IX"));
                        s.Fields.add(f);
                    }
                    // getCellValue's result replaces the inherited value only when it is not null.
                    f.Value = VsdxUtils.pick(f.Value, vsdxParser.getCellValue(row, "Value"), false);
                    f.Format = VsdxUtils.pick(f.Format, vsdxParser.getCellValue(row, "Format"), false);
                }
                break;
            case "Geometry": {
                if (s.geometries == null) {
                    s.geometries = new ArrayList<>();
                }
                // A Geometry section is identified by its IX attribute, so the shape's section
                // with the same IX as an inherited one updates that geometry.
                VsdxGeometry g = s.findGeometryById(section.getAttribute("IX"));
                if (g == null) {
                    g = new VsdxGeometry(s);
                    g.ID = section.getAttribute("IX");
                    s.geometries.add(g);
                }
                VsdxParser.setCells(g, section, Set.of("ID"));
                // A section marked Del="1" hides the geometry by setting NoShow; any other Del
                // value leaves NoShow as inherited.
                if ("1".equals(section.getAttribute("Del"))) {
                    g.NoShow = "1";
                }
                for (Element row : rows) {
                    VsdxGeometryRow r = g.findRow(row.getAttribute("IX"));
                    if (r == null) {
                        r = new VsdxGeometryRow();
                        r.ID = row.getAttribute("IX");
                        g.rows.add(r);
                    }
                    // T and Del are overwritten only when the row carries them, so an inherited
                    // row type survives a row that sets only cells.
                    if (row.hasAttribute("T")) {
                        r.T = row.getAttribute("T");
                    }
                    if (row.hasAttribute("Del")) {
                        r.Del = row.getAttribute("Del");
                    }
                    VsdxParser.setCells(r, row, Set.of("ID", "T", "Del", "FunctionA", "FunctionE"));
                    Element a = cell(row, "A");
                    // The formulas of the A and E cells are kept as text apart from their values.
                    if (a != null && a.hasAttribute("F")) {
                        r.FunctionA = a.getAttribute("F");
                    }
                    Element e = cell(row, "E");
                    if (e != null && e.hasAttribute("F")) {
                        r.FunctionE = e.getAttribute("F");
                    }
                }
                break;
            }
            case "Connection": {
                // Rows are built into a new VsdxConnection and then merged into the shape's
                // connection through applyProperties.
                VsdxConnection connection = new VsdxConnection();
                for (Element row : rows) {
                    VsdxConnection.VsdxConnectionRow r = new VsdxConnection.VsdxConnectionRow();
                    r.IX = row.getAttribute("IX");
                    r.N = row.hasAttribute("N") ? row.getAttribute("N") : null;
                    r.Del = row.hasAttribute("Del") ? row.getAttribute("Del") : null;
                    VsdxParser.setCells(r, row, Set.of("IX", "N", "Del"));
                    connection.rows.add(r);
                }
                if (s.connection == null) {
                    s.connection = new VsdxConnection();
                }
                s.connection.applyProperties(connection);
                break;
            }
            case "FillGradient": {
                // Gradient stop rows are collected the same way and merged into the shape's
                // fillGradient through applyProperties.
                VsdxGradientStops stops = new VsdxGradientStops();
                for (Element row : rows) {
                    VsdxGradientStops.VsdxGradientStopsRow r = new VsdxGradientStops.VsdxGradientStopsRow();
                    r.ID = row.getAttribute("IX");
                    r.Del = row.hasAttribute("Del") ? row.getAttribute("Del") : null;
                    VsdxParser.setCells(r, row, Set.of("ID", "Del"));
                    stops.rows.add(r);
                }
                if (s.fillGradient == null) {
                    s.fillGradient = new VsdxGradientStops();
                }
                s.fillGradient.applyProperties(stops);
                break;
            }
            case "User":
                if (s.UserVars == null) {
                    s.UserVars = new HashMap<>();
                }
                for (Element row : rows) {
                    String n = row.getAttribute("N");
                    String value = vsdxParser.getCellValue(row, "Value");
                    // Every user row is stored under its N, and a later row with the same N
                    // replaces the earlier value.
                    s.UserVars.put(n, value);
                    if (n.startsWith("msv")) {
                        try {
                            // A row whose name starts with "msv" is also copied through reflection
                            // into the public VsdxShape field of the same name, when there is one.
                            VsdxShape.class.getField(n).set(s, value);
                        } catch (NoSuchFieldException | IllegalAccessException ignore) {
                            // a user row that the model does not keep
                        }
                    }
                }
                break;
            case "Control":
                // Only the presence of a Control section is recorded; its rows are not read.
                s.hasControlSection = true;
                break;
            default:
                break;
        }
    }

    private static Element cell(Element row, String n) {
        // Returns the first Cell child whose N equals n, or null when the row has none.
        for (Element c : VsdxParser.getElementsByLocalName(row, "Cell")) {
            if (n.equals(c.getAttribute("N"))) {
                return c;
            }
        }
        return null;
    }

    /**
     * The attributes of ForeignData, and the bytes of the part its Rel points to.
     */
    private void parseForeignData(VsdxShape s, Element foreign) {
        VsdxForeignData data = new VsdxForeignData();
        data.attributes = new HashMap<>();
        for (int i = 0; i < foreign.getAttributes().getLength(); i++) {
            Node a = foreign.getAttributes().item(i);
            // Attributes are keyed by local name, with the node name used when the attribute has
            // no local name.
            data.attributes.put(a.getLocalName() != null ? a.getLocalName() : a.getNodeName(), a.getNodeValue());
        }
        Element rel = VsdxParser.getElementByLocalName(foreign, "Rel");
        // The Rel element's id in the REL_NS namespace is resolved through rels; without a Rel or
        // a known id nothing is loaded.
        String target = rel == null ? null : rels.get(rel.getAttributeNS(VsdxParser.REL_NS, "id"));
        if (target != null) {
            data.rawData = vsdxParser.getPart(target);
            // The format is judged from the target path, and charts are read only for XLS data
            // that was actually loaded.
            data.rawFormat = VsdxForeignData.getOleFormat(Path.of(target));
            if (data.rawFormat == VsdxForeignData.OleFormat.XLS && data.rawData != null) {
                s.charts = readCharts(data.rawData);
            }
        }
        if (s.foreignData == null) {
            s.foreignData = new VsdxForeignData();
        }
        // The new data is merged into the shape's foreign data, which is created when the shape
        // has none yet.
        s.foreignData.applyProperties(data);
    }

    /**
     * The charts of an embedded Excel workbook, one per chart, their values and labels read from
     * the cells that each series names. A workbook that cannot be read gives no chart.
     */
    private static List<VsdxChart> readCharts(byte[] workbookData) {
        List<VsdxChart> charts = new ArrayList<>();
        DataFormatter formatter = new DataFormatter();
        try (HSSFWorkbook workbook = new HSSFWorkbook(new ByteArrayInputStream(workbookData))) {
            for (int i = 0; i < workbook.getNumberOfSheets(); i++) {
                HSSFSheet sheet = workbook.getSheetAt(i);
                for (HSSFChart hssfChart : HSSFChart.getSheetCharts(sheet)) {
                    VsdxChart chart = new VsdxChart();
                    // Only bar, line, pie and area charts get a type; other chart types leave
                    // chartType as VsdxChart sets it by default.
                    switch (hssfChart.getType()) {
                        case Bar: chart.chartType = VsdxChart.ChartType.BAR; break;
                        case Line: chart.chartType = VsdxChart.ChartType.LINE; break;
                        case Pie: chart.chartType = VsdxChart.ChartType.PIE; break;
                        case Area: chart.chartType = VsdxChart.ChartType.AREA; break;
                        default: break;
                    }
                    chart.chartSeries = new ArrayList<>();
                    for (HSSFChart.HSSFSeries hssfSeries : hssfChart.getSeries()) {
                        VsdxChart.VsdxChartSeries series = new VsdxChart.VsdxChartSeries();
                        series.title = hssfSeries.getSeriesTitle();
                        series.cells = new ArrayList<>();
                        for (Cell c : cells(sheet, hssfSeries.getValuesCellRange())) {
                            VsdxChart.VsdxChartCell cell = new VsdxChart.VsdxChartCell();
                            // A formula cell counts by its cached result, so only numeric cells or
                            // formulas with a numeric result give a value. Missing, blank, text
                            // and error cells all give 0.
                            CellType type = c == null ? CellType.BLANK
                                : c.getCellType() == CellType.FORMULA ? c.getCachedFormulaResultType() : c.getCellType();
                            cell.numValue = type == CellType.NUMERIC ? c.getNumericCellValue() : 0;
                            series.cells.add(cell);
                        }
                        series.categoryLabels = new ArrayList<>();
                        for (Cell c : cells(sheet, hssfSeries.getCategoryLabelsCellRange())) {
                            // Labels are the cells' texts as DataFormatter shows them, so numbers
                            // keep their cell format.
                            series.categoryLabels.add(formatter.formatCellValue(c));
                        }
                        chart.chartSeries.add(series);
                    }
                    charts.add(chart);
                }
            }
        } catch (Exception e) {
            // Any failure while reading drops every chart found so far, so a partly read workbook
            // gives an empty list rather than some of its charts.
            Core.logger.warn("Диаграммы вложенной книги Excel не прочитаны: " + e.getMessage());
            charts.clear();
        }
        return charts;
    }

    /**
     * The cells of a range row by row, null for a cell that is not there.
     */
    private static List<Cell> cells(HSSFSheet sheet, CellRangeAddressBase range) {
        List<Cell> result = new ArrayList<>();
        if (range != null) {
            // Cells go row by row, then column by column. For rows 1..2 and columns 0..1 the order
            // is (1,0), (1,1), (2,0), (2,1). A missing row adds one null per column, and a null
            // range gives an empty list.
            for (int r = range.getFirstRow(); r <= range.getLastRow(); r++) {
                Row row = sheet.getRow(r);
                for (int c = range.getFirstColumn(); c <= range.getLastColumn(); c++) {
                    result.add(row == null ? null : row.getCell(c));
                }
            }
        }
        return result;
    }
}

/*
 * Wraps one master's DOM: the master element, its page sheet and layer rows, and the shape
 * elements of the master document, reading cells through the shared VsdxParser. The constructor
 * indexes everything once; the accessors then read from those lists, and getVsdxMaster turns the
 * lot into a VsdxMaster with parsed shapes. Page-sheet and layer accessors assert that the
 * constructor found a page sheet, so they need exactly one PageSheet under the master element.
 */
package inform.agent.schemes.converters.vsdx;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class VsdxMasterParser {
    private final VsdxParser vsdxParser;
    private final Element masterNode;
    private final Map<String, String> rels;
    private Element pageSheet;
    private List<Element> pageLayers;
    private Map<String, Integer> pageLayersIdx;
    private List<Element> shapes;

    VsdxMasterParser(VsdxParser vsdxParser, Element masterNode, Document master, Map<String, String> rels) {
        this.vsdxParser = vsdxParser;
        this.masterNode = masterNode;
        this.rels = rels;
        List<Element> nodes;
        // Layers are only read when exactly one PageSheet is found; otherwise pageSheet,
        // pageLayers and pageLayersIdx stay null.
        if (masterNode != null && (nodes = VsdxParser.getElementsByLocalName(masterNode, "PageSheet")).size() == 1) {
            pageLayers = new ArrayList<>();
            pageLayersIdx = new HashMap<>();
            pageSheet = nodes.get(0);
            Element e;
            List<Element> sections = VsdxParser.getElementsByLocalName(pageSheet, "Section");
            for (int i = 0, cnt = sections.size(); i < cnt; i++) {
                e = sections.get(i);
                // Only the first Section named Layer is used: its rows are stored in order and the
                // loop breaks after it.
                if (!"Layer".equals(e.getAttribute("N")))
                    continue;
                List<Element> rows = VsdxParser.getElementsByLocalName(e, "Row");
                for (int j = 0, cntRows = rows.size(); j < cntRows; j++) {
                    Element layer = rows.get(j);
                    // Maps the row's IX attribute to its list position; a repeated IX points at
                    // the later row, so the map ends up smaller than the list.
                    pageLayersIdx.put(layer.getAttribute("IX"), pageLayers.size());
                    pageLayers.add(layer);
                }
                break;
            }
        }
        if (master != null) {
            List<Element> shapes = VsdxParser.getElementsByLocalName(master.getDocumentElement(), "Shapes");
            if (!shapes.isEmpty()) {
                // shapes stays null when there is no Shapes element, which countShapes reports as
                // 0.
                assert shapes.size() == 1;
                this.shapes = VsdxParser.getElementsByLocalName(shapes.get(0), "Shape");
            }
        }
    }

    public boolean hasMasterAttribute(String name) {
        assert masterNode != null;
        return masterNode.hasAttribute(name);
    }

    public String getMasterAttribute(String name) {
        assert masterNode != null;
        return masterNode.getAttribute(name);
    }

    public boolean hasPageSheetAttribute(String name) {
        assert pageSheet != null;
        return pageSheet.hasAttribute(name);
    }

    public String getPageSheetAttribute(String name) {
        assert pageSheet != null;
        return pageSheet.getAttribute(name);
    }

    public boolean hasPageSheetCell(String name) {
        assert pageSheet != null;
        return vsdxParser.hasCellAttribute(pageSheet, name);
    }

    public String getPageSheetCellValue(String name) {
        assert pageSheet != null;
        return vsdxParser.getCellValue(pageSheet, name);
    }

    public double getPageSheetCellNumberValue(String name) {
        assert pageSheet != null;
        return vsdxParser.getCellNumberValue(pageSheet, name);
    }

    public int countLayers() {
        assert pageLayers != null;
        return pageLayers.size();
    }

    public String getLayerCellValue(int layerIndex, String cellName) {
        assert pageLayers != null;
        // An index outside the list gives an empty string, not null.
        return layerIndex < 0 || layerIndex >= pageLayers.size() ? "" : vsdxParser.getCellValue(pageLayers.get(layerIndex), cellName);
    }

    public double getLayerCellNumberValue(int layerIndex, String cellName) {
        String s = getLayerCellValue(layerIndex, cellName);
        // Null or empty text gives 0; other text goes to Double.parseDouble, which throws
        // NumberFormatException if it is not a number.
        return s == null || s.isEmpty() ? 0 : Double.parseDouble(s);
    }

    public String getLayerCellValue(String layerID, String cellName) {
        assert pageLayers != null;
        assert pageLayersIdx != null;
        assert pageLayers.size() == pageLayersIdx.size();
        // layerID is matched against the IX values saved by the constructor; an unknown ID gives
        // "".
        Integer idx = pageLayersIdx.get(layerID);
        return idx == null ? "" : getLayerCellValue(idx, cellName);
    }

    public double getLayerCellNumberValue(String layerID, String cellName) {
        assert pageLayers != null;
        assert pageLayersIdx != null;
        assert pageLayers.size() == pageLayersIdx.size();
        Integer idx = pageLayersIdx.get(layerID);
        return idx == null ? 0 : getLayerCellNumberValue(idx, cellName);
    }

    public int countShapes() {
        return shapes == null ? 0 : shapes.size();
    }

    public VsdxShapeParser getShape(int index) {
        // Each call builds a new VsdxShapeParser; nothing is cached.
        return shapes == null || index < 0 || index >= shapes.size() ? null :
                new VsdxShapeParser(vsdxParser, shapes.get(index), rels);
    }

    /**
     * Needs a master element and a page sheet, since the attribute and cell accessors assert on
     * them. Missing DOM attributes read as empty strings, so Hidden and PatternFlags are set only
     * when they equal "1". The scales are copied only when their cells exist.
     */
    public VsdxMaster getVsdxMaster(Vsdx vsdx) {
        assert vsdx != null;
        VsdxMaster vsdxMaster = new VsdxMaster(vsdx);
        vsdxMaster.ID = getMasterAttribute("ID");
        vsdxMaster.Name = getMasterAttribute("Name");

        if (hasPageSheetCell("PageScale"))
            vsdxMaster.PageScale = getPageSheetCellValue("PageScale");
        if (hasPageSheetCell("DrawingScale"))
            vsdxMaster.DrawingScale = getPageSheetCellValue("DrawingScale");
        vsdxMaster.isHidden = "1".equals(getMasterAttribute("Hidden"));
        vsdxMaster.isPatternFlags = "1".equals(getMasterAttribute("PatternFlags"));

        for (int j = 0, cnt1 = countShapes(); j < cnt1; j++) {
            VsdxShapeParser shapeParser = getShape(j);
            if (shapeParser != null) {
                VsdxShape vsdxShape = new VsdxShape(vsdx, null);
                // Each shape is parsed with the master parser that its own shape parser returns,
                // and is then linked back to the new master.
                VsdxMasterParser masterParser = shapeParser.getMasterParser();
                shapeParser.parseShape(vsdxShape, true, masterParser);
                vsdxMaster.shapes.add(vsdxShape);
                vsdxShape.master = vsdxMaster;
            }
        }
        return vsdxMaster;
    }
}

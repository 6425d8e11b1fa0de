/*
 * Wraps one Page element and its page part. The constructor extracts the PageSheet, the Layer rows
 * and the Shape and Connect elements once; later calls turn them into model objects on demand by
 * index. Callers read a count and then ask for each item by position. Shapes go to a new
 * VsdxShapeParser together with the page part's relationships. Cell values are read through the
 * owning VsdxParser.
 */
package inform.agent.schemes.converters.vsdx;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Reads one page: the Page element of pages.xml with its PageSheet, and the page part with its
 * shapes and connects.
 */
public class VsdxPageParser {
    private final VsdxParser vsdxParser;
    private final Element pageNode;
    private final Element pageSheet;
    private final Map<String, String> rels;
    private final List<Element> layers = new ArrayList<>();
    private final List<Element> shapes;
    private final List<Element> connects;

    /**
     * contents is null when the page part is missing; the root is then null and
     * getElementsByLocalName returns empty lists, so the page has no shapes or connects, and a
     * missing PageSheet likewise gives no layers.
     */
    VsdxPageParser(VsdxParser vsdxParser, Element pageNode, Document contents, Map<String, String> rels) {
        this.vsdxParser = vsdxParser;
        this.pageNode = pageNode;
        this.rels = rels;
        pageSheet = VsdxParser.getElementByLocalName(pageNode, "PageSheet");
        for (Element section : VsdxParser.getSections(pageSheet, "Layer")) {
            layers.addAll(VsdxParser.getElementsByLocalName(section, "Row"));
        }
        Element root = contents == null ? null : contents.getDocumentElement();
        shapes = VsdxParser.getElementsByLocalName(VsdxParser.getElementByLocalName(root, "Shapes"), "Shape");
        connects = VsdxParser.getElementsByLocalName(VsdxParser.getElementByLocalName(root, "Connects"), "Connect");
    }

    public VsdxPage parsePage(Vsdx vsdx) {
        VsdxPage page = new VsdxPage(vsdx);
        page.ID = pageNode.getAttribute("ID");
        // Name falls back to NameU when the Name attribute is absent.
        page.Name = pageNode.hasAttribute("Name") ? pageNode.getAttribute("Name") : pageNode.getAttribute("NameU");
        page.Background = pageNode.hasAttribute("Background") ? pageNode.getAttribute("Background") : null;
        page.BackPage = pageNode.hasAttribute("BackPage") ? pageNode.getAttribute("BackPage") : null;
        if (pageSheet != null) {
            page.LineStyle = pageSheet.hasAttribute("LineStyle") ? pageSheet.getAttribute("LineStyle") : null;
            page.FillStyle = pageSheet.hasAttribute("FillStyle") ? pageSheet.getAttribute("FillStyle") : null;
            page.TextStyle = pageSheet.hasAttribute("TextStyle") ? pageSheet.getAttribute("TextStyle") : null;
            // Cells are copied after the style attributes and skip ID, Name, Background and
            // BackPage, so a cell with one of those names cannot overwrite the values read from
            // the Page element.
            VsdxParser.setCells(page, pageSheet, Set.of("ID", "Name", "Background", "BackPage"));
            // Landscape only when the cell's V is exactly "2"; a missing cell gives null and so
            // false.
            page.isLandscape = "2".equals(vsdxParser.getCellValue(pageSheet, "PrintPageOrientation"));
        }
        return page;
    }

    public int countLayers() {
        return layers.size();
    }

    public VsdxLayer parseLayer(int index) {
        Element row = layers.get(index);
        VsdxLayer layer = new VsdxLayer();
        // The layer ID comes from the row's IX index, and ID is skipped in setCells so no cell can
        // replace it.
        layer.ID = row.getAttribute("IX");
        VsdxParser.setCells(layer, row, Set.of("ID"));
        // Visible is true unless the cell reads "0", while Lock is false unless it reads "1", so a
        // row without these cells is a visible, unlocked layer.
        layer.Visible = !"0".equals(vsdxParser.getCellValue(row, "Visible"));
        layer.Lock = "1".equals(vsdxParser.getCellValue(row, "Lock"));
        return layer;
    }

    public int countShapes() {
        return shapes.size();
    }

    public VsdxShapeParser getShapeParser(int index) {
        // A new parser is built on every call, so asking for the same index twice gives two
        // separate parsers.
        return new VsdxShapeParser(vsdxParser, shapes.get(index), rels);
    }

    public int countConnects() {
        return connects.size();
    }

    public VsdxConnect getConnect(int index) {
        Element e = connects.get(index);
        VsdxConnect connect = new VsdxConnect();
        connect.FromSheet = e.getAttribute("FromSheet");
        connect.FromCell = e.getAttribute("FromCell");
        // The optional FromPart and ToPart become null when absent, while the sheet and cell
        // attributes are copied as they are.
        connect.FromPart = e.hasAttribute("FromPart") ? e.getAttribute("FromPart") : null;
        connect.ToSheet = e.getAttribute("ToSheet");
        connect.ToCell = e.getAttribute("ToCell");
        connect.ToPart = e.hasAttribute("ToPart") ? e.getAttribute("ToPart") : null;
        return connect;
    }
}

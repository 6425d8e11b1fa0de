/*
 * Loads a Visio package into memory and reads its structure through relationship parts. The
 * constructor unzips every entry into a map from path to bytes and follows the package
 * relationships to the document part. It then follows that part's relationships to the pages and
 * masters parts, whose Page and Master elements it keeps as lists addressed by index. Later calls
 * parse further parts on demand from the same map with one namespace-aware DocumentBuilder and
 * hand out parsers for themes, pages, masters, windows and comments. Master parsers and built
 * masters are cached by master ID.
 */
package inform.agent.schemes.converters.vsdx;

import inform.adt.InformException;
import inform.agent.schemes.converters.vsdx.themes.VsdxTheme;
import inform.agent.schemes.converters.vsdx.themes.VsdxThemeParser;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Opens a Visio package (.vsdx, .vssx): the zip of its parts, and the relationships from the
 * package to the document and from the document to its pages, masters, themes, windows and
 * comments.
 */
public class VsdxParser {
    /**
     * Namespace of the r:id attribute on Rel elements, read by relId.
     */
    static final String REL_NS = "http://schemas.openxmlformats.org/officeDocument/2006/relationships";

    /**
     * Zip entry names without a leading slash, mapped to their bytes; trimSlash and resolve
     * produce paths in the same form.
     */
    private final Map<String, byte[]> parts = new HashMap<>();
    private final DocumentBuilder builder;
    private final Document document;
    /**
     * Relationships of the document part, reused for the theme, windows and comments lookups.
     */
    private final List<String[]> documentRels;
    private final List<Element> pages = new ArrayList<>();
    /**
     * Stays null when the document has no pages relationship or its part is absent; pages is then
     * empty, so getPageParser is never reachable with a valid index.
     */
    private String pagesPath;
    private final List<Element> masters = new ArrayList<>();
    private String mastersPath;
    /**
     * Keyed by the Master element's ID attribute, so getMaster parses each master part at most
     * once.
     */
    private final Map<String, VsdxMasterParser> masterParsers = new HashMap<>();
    private final Map<String, VsdxMaster> vsdxMasters = new HashMap<>();

    public VsdxParser(byte[] content) throws Exception {
        // The whole zip is read into memory; directory entries have no content and are skipped.
        try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(content))) {
            ZipEntry entry;
            while ((entry = zip.getNextEntry()) != null) {
                if (!entry.isDirectory()) {
                    parts.put(trimSlash(entry.getName()), zip.readAllBytes());
                }
            }
        } catch (IOException e) {
            // A zip that fails mid-read leaves no parts, so rels("") finds no _rels/.rels, the
            // document lookup comes back empty and the constructor ends with the InformException
            // below instead of an IOException.
            parts.clear();
        }
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        // Namespace awareness is needed because elements are matched by getLocalName and Rel ids
        // by getAttributeNS.
        factory.setNamespaceAware(true);
        builder = factory.newDocumentBuilder();
        // For the package itself rels("") reads _rels/.rels, and the first relationship whose type
        // ends in /document is taken.
        List<String> documentPaths = relTargets("", "document");
        document = documentPaths.isEmpty() ? null : getDocument(documentPaths.get(0));
        if (document == null) {
            // Reached when no document relationship exists or its target part is missing from the
            // zip.
            throw new InformException("Содержимое не является документом Visio");
        }
        String documentPath = documentPaths.get(0);
        documentRels = rels(documentPath);
        List<String> paths = relTargets(documentPath, "pages");
        // A missing pages relationship or part is not an error; the document is then treated as
        // having no pages, and masters are handled the same way below.
        if (!paths.isEmpty() && getDocument(paths.get(0)) != null) {
            pagesPath = paths.get(0);
            pages.addAll(getElementsByLocalName(getDocument(pagesPath).getDocumentElement(), "Page"));
        }
        paths = relTargets(documentPath, "masters");
        if (!paths.isEmpty() && getDocument(paths.get(0)) != null) {
            mastersPath = paths.get(0);
            masters.addAll(getElementsByLocalName(getDocument(mastersPath).getDocumentElement(), "Master"));
        }
    }

    private static String trimSlash(String name) {
        return name.startsWith("/") ? name.substring(1) : name;
    }

    byte[] getPart(String path) {
        return path == null ? null : parts.get(path);
    }

    /**
     * The part parsed as XML, or null when the package has no such part.
     */
    Document getDocument(String path) throws Exception {
        byte[] bytes = getPart(path);
        return bytes == null ? null : builder.parse(new ByteArrayInputStream(bytes));
    }

    /**
     * The relationships of a part (the package itself for ""): {Id, Type, resolved target}.
     */
    private List<String[]> rels(String partPath) throws Exception {
        // For "visio/document.xml", dir is "visio/" and name is "document.xml", giving
        // "visio/_rels/document.xml.rels"; for "" the slash is -1 and the result is "_rels/.rels".
        int slash = partPath.lastIndexOf('/');
        String dir = slash < 0 ? "" : partPath.substring(0, slash + 1);
        String name = partPath.substring(slash + 1);
        Document doc = getDocument(dir + "_rels/" + name + ".rels");
        List<String[]> result = new ArrayList<>();
        if (doc != null) {
            for (Element rel : getElementsByLocalName(doc.getDocumentElement(), "Relationship")) {
                String target = rel.getAttribute("Target");
                // Only internal targets are resolved against the source part's directory; external
                // targets are kept as written.
                if (!"External".equals(rel.getAttribute("TargetMode"))) {
                    target = resolve(dir, target);
                }
                result.add(new String[]{rel.getAttribute("Id"), rel.getAttribute("Type"), target});
            }
        }
        return result;
    }

    /**
     * The relationships of a part as Id to resolved target.
     */
    Map<String, String> relMap(String partPath) throws Exception {
        // Keeps the order of the rels file; a repeated Id keeps its last target.
        Map<String, String> result = new LinkedHashMap<>();
        for (String[] rel : rels(partPath)) {
            result.put(rel[0], rel[2]);
        }
        return result;
    }

    private List<String> relTargets(String partPath, String type) throws Exception {
        return targetsOfType(rels(partPath), type);
    }

    private static List<String> targetsOfType(List<String[]> rels, String type) {
        List<String> result = new ArrayList<>();
        for (String[] rel : rels) {
            // Types are matched on their last path segment, so any type URI ending in /pages
            // counts as a pages relationship.
            if (rel[1].endsWith("/" + type)) {
                result.add(rel[2]);
            }
        }
        return result;
    }

    private static String resolve(String dir, String target) {
        // A leading slash marks a package-absolute target, which is returned without the slash to
        // match the keys of parts.
        if (target.startsWith("/")) {
            return target.substring(1);
        }
        // Otherwise the target is joined to dir and dot segments are collapsed: "visio/" +
        // "../media/a.png" splits to [visio, .., media, a.png], the ".." removes itself and
        // "visio", and "media/a.png" remains.
        List<String> segments = new ArrayList<>(List.of((dir + target).split("/")));
        for (int i = 0; i < segments.size(); i++) {
            // A ".." at index 0 has no parent to drop and is kept; "." and empty segments from
            // doubled slashes are dropped, and i steps back so the element that shifted into place
            // is checked next.
            if ("..".equals(segments.get(i)) && i > 0) {
                segments.remove(i);
                segments.remove(i - 1);
                i -= 2;
            } else if (".".equals(segments.get(i)) || segments.get(i).isEmpty()) {
                segments.remove(i--);
            }
        }
        return String.join("/", segments);
    }

    /**
     * The direct child elements with this local name.
     */
    public static List<Element> getElementsByLocalName(Element parent, String localName) {
        List<Element> result = new ArrayList<>();
        if (parent != null) {
            // Only direct children are scanned, not deeper descendants, and a null parent gives an
            // empty list, so lookups can be chained through missing elements.
            for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
                if (n instanceof Element && localName.equals(n.getLocalName())) {
                    result.add((Element) n);
                }
            }
        }
        return result;
    }

    static Element getElementByLocalName(Element parent, String localName) {
        List<Element> list = getElementsByLocalName(parent, localName);
        return list.isEmpty() ? null : list.get(0);
    }

    private static Element getCell(Element sheet, String n) {
        for (Element cell : getElementsByLocalName(sheet, "Cell")) {
            // The first Cell with this N wins; only direct Cell children are seen, not cells
            // inside the sheet's sections.
            if (n.equals(cell.getAttribute("N"))) {
                return cell;
            }
        }
        return null;
    }

    public boolean hasCellAttribute(Element sheet, String n) {
        return getCell(sheet, n) != null;
    }

    /**
     * The V of the cell, or null when the sheet or row has no such cell.
     */
    public String getCellValue(Element sheet, String n) {
        Element cell = getCell(sheet, n);
        return cell == null ? null : cell.getAttribute("V");
    }

    public double getCellNumberValue(Element sheet, String n) {
        return VsdxUtils.convertDouble(getCellValue(sheet, n), null);
    }

    /**
     * Sets each public String field of target that is named like a Cell of the element to the
     * cell's V, except the names in skip.
     */
    static void setCells(Object target, Element element, Set<String> skip) {
        for (Element cell : getElementsByLocalName(element, "Cell")) {
            String n = cell.getAttribute("N");
            if (skip.contains(n)) {
                continue;
            }
            try {
                // getField finds only public fields, so a cell sets a field only when its N
                // matches the field name exactly, including case.
                Field field = target.getClass().getField(n);
                // Static fields and fields that are not String are left alone even when the name
                // matches.
                if (field.getType() == String.class && !Modifier.isStatic(field.getModifiers())) {
                    field.set(target, cell.getAttribute("V"));
                }
            } catch (NoSuchFieldException | IllegalAccessException ignore) {
                // a cell that the model does not keep
            }
        }
    }

    /**
     * The cells of the element as N to V.
     */
    static Map<String, String> cellMap(Element element) {
        Map<String, String> result = new HashMap<>();
        for (Element cell : getElementsByLocalName(element, "Cell")) {
            // When N repeats, the last V wins.
            result.put(cell.getAttribute("N"), cell.getAttribute("V"));
        }
        return result;
    }

    /**
     * The Section elements of a sheet with this name.
     */
    static List<Element> getSections(Element sheet, String name) {
        List<Element> result = new ArrayList<>();
        for (Element section : getElementsByLocalName(sheet, "Section")) {
            // A sheet can hold several sections with the same N, and all of them are returned in
            // document order.
            if (name.equals(section.getAttribute("N"))) {
                result.add(section);
            }
        }
        return result;
    }

    public int countThemes() {
        // Theme indices follow the order of theme relationships in documentRels; the count and
        // parseTheme rebuild the same list, so they agree.
        return targetsOfType(documentRels, "theme").size();
    }

    public VsdxTheme parseTheme(int index) throws Exception {
        return VsdxThemeParser.parse(getDocument(targetsOfType(documentRels, "theme").get(index)));
    }

    public VsdxDocumentParser getDocumentParser() {
        return new VsdxDocumentParser(document);
    }

    public int countPages() {
        return pages.size();
    }

    public VsdxPageParser getPageParser(int index) throws Exception {
        Element page = pages.get(index);
        // The Page's r:id is looked up among the pages part's relationships to find the page part;
        // when it is missing, path and contents are null and the page parser gets an empty
        // relationship map.
        String path = relMap(pagesPath).get(relId(page));
        Document contents = getDocument(path);
        return new VsdxPageParser(this, page, contents, path == null ? Map.of() : relMap(path));
    }

    /**
     * The r:id of the Rel element under a Page or Master element.
     */
    private static String relId(Element element) {
        Element rel = getElementByLocalName(element, "Rel");
        return rel == null ? null : rel.getAttributeNS(REL_NS, "id");
    }

    public int countMasters() {
        return masters.size();
    }

    public VsdxMasterParser getMaster(int index) throws Exception {
        Element master = masters.get(index);
        String id = master.getAttribute("ID");
        // Cached by ID, so repeated calls for the same master share one parser and its parsed
        // part.
        VsdxMasterParser result = masterParsers.get(id);
        if (result == null) {
            String path = relMap(mastersPath).get(relId(master));
            result = new VsdxMasterParser(this, master, getDocument(path), path == null ? Map.of() : relMap(path));
            masterParsers.put(id, result);
        }
        return result;
    }

    /**
     * The parser of the master with this ID, or null.
     */
    VsdxMasterParser getMasterParser(String masterId) throws Exception {
        // Linear search over the Master elements in document order; the first one with this ID is
        // used.
        for (int i = 0; i < masters.size(); i++) {
            if (masters.get(i).getAttribute("ID").equals(masterId)) {
                return getMaster(i);
            }
        }
        return null;
    }

    /**
     * The master that a parser reads, built once per document.
     */
    VsdxMaster getVsdxMaster(VsdxMasterParser masterParser, Vsdx vsdx) {
        // Cached by the master's ID, so once a master exists for that ID, the vsdx passed on later
        // calls is not used.
        String id = masterParser.getMasterAttribute("ID");
        VsdxMaster result = vsdxMasters.get(id);
        if (result == null) {
            result = masterParser.getVsdxMaster(vsdx);
            vsdxMasters.put(id, result);
        }
        return result;
    }

    public VsdxWindowsParser getWindowsParser() throws Exception {
        // Only the first windows relationship is used, and a missing part yields null rather than
        // an exception; getCommentsParser works the same way.
        List<String> paths = targetsOfType(documentRels, "windows");
        Document doc = paths.isEmpty() ? null : getDocument(paths.get(0));
        return doc == null ? null : new VsdxWindowsParser(doc);
    }

    public VsdxCommentsParser getCommentsParser() throws Exception {
        List<String> paths = targetsOfType(documentRels, "comments");
        Document doc = paths.isEmpty() ? null : getDocument(paths.get(0));
        return doc == null ? null : new VsdxCommentsParser(doc);
    }
}

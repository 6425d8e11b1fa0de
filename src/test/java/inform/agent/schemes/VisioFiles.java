/*
 * Builds small Visio packages (a .vsdx drawing, a one-page drawing with a theme and an embedded
 * part, and a .vssx stencil) and EMF and WMF metafiles as byte arrays for tests. Each package
 * method starts from document(), which returns a sorted map of part name to content holding the
 * root relationship, the document part with STYLES and the document's relationships. The method
 * then adds its own XML parts and passes the map to zip(). The XML is built by string
 * concatenation through cells, rels, master and shape. Every Rel r:id in a part must match a
 * triple given to rels() for that part's own .rels file. The metafiles are written field by field
 * into little-endian buffers of exact size.
 */
package inform.agent.schemes;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.TreeMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Small Visio packages and metafiles made by hand for the tests.
 */
public final class VisioFiles {
    /**
     * Namespace declarations placed in each root element: the Visio main namespace as the default,
     * and r for the relationship ids used by Rel r:id attributes.
     */
    private static final String NS = "xmlns='http://schemas.microsoft.com/office/visio/2012/main' "
        + "xmlns:r='http://schemas.openxmlformats.org/officeDocument/2006/relationships'";
    /**
     * Prefix of the Visio relationship types; callers append document, pages, page, masters,
     * master or windows.
     */
    private static final String REL = "http://schemas.microsoft.com/visio/2010/relationships/";

    private VisioFiles() {
    }

    /**
     * Writes each map entry as a zip entry named by its key, in the map's iteration order. A value
     * must be a byte[] or a String, which is written as UTF-8. Any other type fails the cast with
     * ClassCastException, and a null value ends in NullPointerException.
     */
    public static byte[] zip(Map<String, Object> parts) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(out)) {
            for (Map.Entry<String, Object> part : parts.entrySet()) {
                zip.putNextEntry(new ZipEntry(part.getKey()));
                Object v = part.getValue();
                zip.write(v instanceof byte[] ? (byte[]) v : ((String) v).getBytes(StandardCharsets.UTF_8));
                zip.closeEntry();
            }
        }
        // Read only after the try block, because the zip stream writes its central directory when
        // it is closed; bytes taken earlier would not form a complete archive.
        return out.toByteArray();
    }

    /**
     * Takes its arguments in triples of id, type and target, so rels("rId1", T, "page1.xml") gives
     * one Relationship element. A count that is not a multiple of three throws
     * ArrayIndexOutOfBoundsException, and no arguments give an empty Relationships element. Values
     * are inserted unescaped, so none may contain an apostrophe, '<' or '&'.
     */
    private static String rels(String... idTypeTarget) {
        StringBuilder sb = new StringBuilder("<Relationships xmlns='http://schemas.openxmlformats.org/package/2006/relationships'>");
        for (int i = 0; i < idTypeTarget.length; i += 3) {
            sb.append("<Relationship Id='").append(idTypeTarget[i]).append("' Type='").append(idTypeTarget[i + 1])
                .append("' Target='").append(idTypeTarget[i + 2]).append("'/>");
        }
        return sb.append("</Relationships>").toString();
    }

    /**
     * Pairs of name and value become Cell elements, so cells("PinX", "1") gives <Cell N='PinX'
     * V='1'/>. An odd count throws ArrayIndexOutOfBoundsException, no arguments give an empty
     * string, and values are not escaped.
     */
    public static String cells(String... nameValue) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < nameValue.length; i += 2) {
            sb.append("<Cell N='").append(nameValue[i]).append("' V='").append(nameValue[i + 1]).append("'/>");
        }
        return sb.toString();
    }

    /**
     * A rectangle's geometry relative to its size, and its four side midpoints as connection points.
     */
    private static final String BOX = "<Section N='Geometry' IX='0'>" + cells("NoFill", "0", "NoLine", "0")
        + "<Row T='RelMoveTo' IX='1'>" + cells("X", "0", "Y", "0") + "</Row>"
        + "<Row T='RelLineTo' IX='2'>" + cells("X", "1", "Y", "0") + "</Row>"
        + "<Row T='RelLineTo' IX='3'>" + cells("X", "1", "Y", "1") + "</Row>"
        + "<Row T='RelLineTo' IX='4'>" + cells("X", "0", "Y", "1") + "</Row>"
        + "<Row T='RelLineTo' IX='5'>" + cells("X", "0", "Y", "0") + "</Row></Section>"
        + "<Section N='Connection'>"
        + "<Row IX='0'>" + cells("X", "0.5", "Y", "0") + "</Row><Row IX='1'>" + cells("X", "1", "Y", "0.25") + "</Row>"
        + "<Row IX='2'>" + cells("X", "0.5", "Y", "0.5") + "</Row><Row IX='3'>" + cells("X", "0", "Y", "0.25") + "</Row>"
        + "</Section>";

    /**
     * Style sheet 0 holds the default line, fill, shadow, character and paragraph cells. Sheet 1
     * adds only an end arrow; it is the sheet the connector in vsdx() names with LineStyle,
     * FillStyle and TextStyle '1'.
     */
    private static final String STYLES = "<StyleSheets>"
        + "<StyleSheet ID='0' NameU='No Style' LineStyle='0' FillStyle='0' TextStyle='0'>"
        + cells("LineWeight", "0.01", "LineColor", "#000000", "LinePattern", "1", "FillForegnd", "#FFFFFF",
            "FillPattern", "1", "ShdwForegnd", "#000000", "ShdwPattern", "0", "VerticalAlign", "1")
        + "<Section N='Character'><Row IX='0'>" + cells("Font", "Arial", "Size", "0.1666", "Color", "#000000", "Style", "0")
        + "</Row></Section><Section N='Paragraph'><Row IX='0'>" + cells("HorzAlign", "1") + "</Row></Section></StyleSheet>"
        + "<StyleSheet ID='1' NameU='Connector' LineStyle='0' FillStyle='0' TextStyle='0'>" + cells("EndArrow", "4")
        + "</StyleSheet></StyleSheets>";

    /**
     * The id is the Master ID that shapes name through Master='…', and it also forms BaseID and
     * UniqueID, so id "2" gives {B2} and {U2}. part is the relationship id of the master's
     * contents in masters.xml.rels.
     */
    private static String master(String id, String name, String part) {
        return "<Master ID='" + id + "' NameU='" + name + "' Name='" + name + "' BaseID='{B" + id + "}' UniqueID='{U" + id
            + "}'><PageSheet>" + cells("PageScale", "1", "DrawingScale", "1") + "</PageSheet><Rel r:id='" + part + "'/></Master>";
    }

    private static String masterContents(String name) {
        // The master shape is 1 wide and 0.5 high, with its pin at the centre (0.5, 0.25). BOX's
        // geometry rows are relative and scale to any size. Its connection rows give absolute X
        // and Y, so they fall on the side midpoints only at this 1 by 0.5 size.
        return "<MasterContents " + NS + "><Shapes><Shape ID='5' NameU='" + name + "' Type='Shape' LineStyle='0' FillStyle='0'"
            + " TextStyle='0'>" + cells("PinX", "0.5", "PinY", "0.25", "Width", "1", "Height", "0.5", "LocPinX", "0.5",
            "LocPinY", "0.25") + BOX + "</Shape></Shapes></MasterContents>";
    }

    /**
     * A box that uses master 2 and sets only its pin, so its size and geometry come from the
     * master. extra is placed after the pin cells, and a null text leaves out the Text element
     * instead of writing an empty one. LayerMember 0 places the box in layer row 0 of its page.
     */
    private static String shape(String id, String extra, String pinX, String pinY, String text) {
        return "<Shape ID='" + id + "' NameU='Box." + id + "' Type='Shape' Master='2'>" + cells("PinX", pinX, "PinY", pinY,
            "LayerMember", "0") + extra + (text == null ? "" : "<Text>" + text + "</Text>") + "</Shape>";
    }

    /**
     * The parts of a package whose document has the styles and the given relationships.
     */
    private static Map<String, Object> document(String... documentRels) {
        // A TreeMap keeps the part names sorted, so zip() writes the entries in the same order on
        // every run.
        Map<String, Object> parts = new TreeMap<>();
        // Package root relationship to the document part, added to every package built here.
        parts.put("_rels/.rels", rels("rId1", REL + "document", "visio/document.xml"));
        parts.put("visio/document.xml", "<VisioDocument " + NS + ">" + STYLES + "</VisioDocument>");
        // documentRels are triples for rels(), with targets relative to the visio folder.
        parts.put("visio/_rels/document.xml.rels", rels(documentRels));
        return parts;
    }

    /**
     * A drawing of a page with a layer and a chain of two background pages. On the page: two boxes
     * from a master, the first with text in two character styles, the second with a fully
     * transparent text background, a connector glued between them, a group of two boxes and an EMF
     * picture.
     */
    public static byte[] vsdx() throws IOException {
        // These ids belong only to document.xml.rels; they are separate from the rId1 and rId2
        // used in the pages, page and masters relationship files.
        Map<String, Object> parts = document("rId1", REL + "pages", "pages/pages.xml",
            "rId2", REL + "masters", "masters/masters.xml", "rId3", REL + "windows", "windows.xml");
        parts.put("visio/windows.xml", "<Windows " + NS + "><Window ID='0' WindowType='Drawing' Page='0'/></Windows>");
        // Page 0 names page 4 as its background, and page 4 names page 3, which gives the chain of
        // two background pages. Page 3 has no Rel and so no contents part. Only pages 0 and 4
        // reach page1.xml and page2.xml through rId1 and rId2. Shapes join layer row IX 0 through
        // LayerMember 0.
        parts.put("visio/pages/pages.xml", "<Pages " + NS + ">"
            + "<Page ID='0' NameU='Page-1' Name='Page-1' BackPage='4'><PageSheet LineStyle='0' FillStyle='0' TextStyle='0'>"
            + cells("PageWidth", "8", "PageHeight", "6", "PageScale", "1", "DrawingScale", "1")
            + "<Section N='Layer'><Row IX='0'>" + cells("Name", "Flow", "Color", "255", "Visible", "1", "Lock", "0")
            + "</Row></Section></PageSheet><Rel r:id='rId1'/></Page>"
            + "<Page ID='3' NameU='Background-0' Name='Background-0' Background='1'/>"
            + "<Page ID='4' NameU='Background-1' Name='Background-1' Background='1' BackPage='3'><PageSheet>"
            + cells("PageWidth", "8", "PageHeight", "6") + "</PageSheet><Rel r:id='rId2'/></Page></Pages>");
        parts.put("visio/pages/_rels/pages.xml.rels", rels("rId1", REL + "page", "page1.xml", "rId2", REL + "page", "page2.xml"));
        // Box 1 at (1, 4) and box 2 at (5, 4) take their 1 by 0.5 size from master 2, so their
        // facing sides are at x = 1.5 and x = 4.5, which are the connector's BeginX and EndX. The
        // connector's pin, 3, is the midpoint of those ends, and its width, 3, is the distance
        // between them. The Connects rows glue the two ends to boxes 1 and 2. The group spans x 2
        // to 4 (pin 3 minus LocPinX 1), so its children at 0.5 and 1.5 in group coordinates sit at
        // x 2.5 and 3.5 on the page.
        parts.put("visio/pages/page1.xml", "<PageContents " + NS + "><Shapes>"
            + shape("1", "<Section N='Character'><Row IX='1'>" + cells("Style", "1", "Color", "#FF0000") + "</Row></Section>",
                "1", "4", "<cp IX='0'/>Alpha <cp IX='1'/>bold")
            + shape("2", cells("TextBkgnd", "#FFFF00", "TextBkgndTrans", "1"), "5", "4", "Beta")
            + "<Shape ID='3' NameU='Dynamic connector' Type='Shape' LineStyle='1' FillStyle='1' TextStyle='1'>"
            + cells("PinX", "3", "PinY", "4", "Width", "3", "Height", "0", "LocPinX", "1.5", "LocPinY", "0", "BeginX", "1.5",
                "BeginY", "4", "EndX", "4.5", "EndY", "4", "ObjType", "2", "LayerMember", "0")
            + "<Section N='Geometry' IX='0'>" + cells("NoFill", "1")
            + "<Row T='MoveTo' IX='1'>" + cells("X", "0", "Y", "0") + "</Row>"
            + "<Row T='LineTo' IX='2'>" + cells("X", "3", "Y", "0") + "</Row></Section></Shape>"
            + "<Shape ID='6' NameU='Pair' Type='Group'>" + cells("PinX", "3", "PinY", "2", "Width", "2", "Height", "1",
                "LocPinX", "1", "LocPinY", "0.5") + "<Shapes>"
            + shape("7", "", "0.5", "0.5", null) + shape("8", "", "1.5", "0.5", null) + "</Shapes></Shape>"
            + "<Shape ID='9' NameU='Picture' Type='Foreign'>" + cells("PinX", "6", "PinY", "2", "Width", "1", "Height", "0.5",
                "LocPinX", "0.5", "LocPinY", "0.25", "ImgWidth", "1", "ImgHeight", "0.5")
            + "<ForeignData ForeignType='EnhMetaFile'><Rel r:id='rId1'/></ForeignData></Shape>"
            + "</Shapes><Connects>"
            + "<Connect FromSheet='3' FromCell='BeginX' FromPart='9' ToSheet='1' ToCell='Connections.X2' ToPart='101'/>"
            + "<Connect FromSheet='3' FromCell='EndX' FromPart='12' ToSheet='2' ToCell='Connections.X4' ToPart='103'/>"
            + "</Connects></PageContents>");
        // The picture's ForeignData rId1 resolves through this file, not through pages.xml.rels.
        // Its target climbs out of the pages folder to the media part added below.
        parts.put("visio/pages/_rels/page1.xml.rels", rels("rId1", "http://schemas.openxmlformats.org/officeDocument/2006/"
            + "relationships/image", "../media/image1.emf"));
        // Contents of background page 4: a single box at (4, 1) with shape ID 1, held in its own
        // page part.
        parts.put("visio/pages/page2.xml", "<PageContents " + NS + "><Shapes>" + shape("1", "", "4", "1", "Back")
            + "</Shapes></PageContents>");
        parts.put("visio/media/image1.emf", emf());
        // Master ID 2 must match the Master='2' that shape() writes; its rId1 resolves in
        // masters.xml.rels to master1.xml.
        parts.put("visio/masters/masters.xml", "<Masters " + NS + ">" + master("2", "Box", "rId1") + "</Masters>");
        parts.put("visio/masters/_rels/masters.xml.rels", rels("rId1", REL + "master", "master1.xml"));
        parts.put("visio/masters/master1.xml", masterContents("Box"));
        return zip(parts);
    }

    /**
     * A theme whose colour, font, effect and connector schemes are number 5, with no variants.
     */
    private static final String THEME = "<a:theme xmlns:a='http://schemas.openxmlformats.org/drawingml/2006/main'"
        + " xmlns:vt='http://schemas.microsoft.com/office/visio/2012/theme'><a:themeElements><a:clrScheme name='c'>"
        + "<a:dk1><a:srgbClr val='000000'/></a:dk1><a:lt1><a:srgbClr val='FFFFFF'/></a:lt1>"
        + "<a:accent1><a:srgbClr val='4472C4'/></a:accent1><a:extLst><a:ext><vt:schemeID schemeEnum='5'/></a:ext>"
        + "</a:extLst></a:clrScheme><a:fontScheme><a:extLst><a:ext><vt:schemeID schemeEnum='5'/></a:ext></a:extLst>"
        + "</a:fontScheme><a:fmtScheme><a:extLst><a:ext><vt:schemeID schemeEnum='5'/></a:ext></a:extLst></a:fmtScheme>"
        + "</a:themeElements><a:extLst><a:ext><vt:fmtConnectorScheme><a:extLst><a:ext><vt:schemeID schemeEnum='5'/>"
        + "</a:ext></a:extLst></vt:fmtConnectorScheme></a:ext></a:extLst></a:theme>";

    /**
     * A drawing of one page, with a layer named like it, holding the given shapes, with the theme
     * above; a shape's Rel r:id='rId1' names the part visio/embeddings/NAME, which holds the given bytes.
     */
    public static byte[] page(String shapes, String name, byte[] embedded) throws IOException {
        // Besides pages, this document relates to the theme part, whose colour, font, effect and
        // connector schemes all carry the same scheme number.
        Map<String, Object> parts = document("rId1", REL + "pages", "pages/pages.xml",
            "rId2", "http://schemas.openxmlformats.org/officeDocument/2006/relationships/theme", "theme/theme1.xml");
        parts.put("visio/theme/theme1.xml", THEME);
        // A single page whose layer row 0 is named Page-1, the same as the page. The caller's
        // shapes join that layer only if their XML sets LayerMember 0.
        parts.put("visio/pages/pages.xml", "<Pages " + NS + "><Page ID='0' NameU='Page-1' Name='Page-1'><PageSheet>"
            + cells("PageWidth", "8", "PageHeight", "6") + "<Section N='Layer'><Row IX='0'>" + cells("Name", "Page-1")
            + "</Row></Section></PageSheet><Rel r:id='rId1'/></Page></Pages>");
        parts.put("visio/pages/_rels/pages.xml.rels", rels("rId1", REL + "page", "page1.xml"));
        parts.put("visio/pages/page1.xml", "<PageContents " + NS + "><Shapes>" + shapes + "</Shapes></PageContents>");
        // The shapes' rId1 resolves through this file to ../embeddings/NAME, the part written just
        // below. name is therefore used both here and in the zip entry name.
        parts.put("visio/pages/_rels/page1.xml.rels", rels("rId1", "http://schemas.openxmlformats.org/officeDocument/2006/"
            + "relationships/oleObject", "../embeddings/" + name));
        // embedded must not be null: zip() would cast the null to String and throw
        // NullPointerException.
        parts.put("visio/embeddings/" + name, embedded);
        return zip(parts);
    }

    /**
     * A stencil of two masters.
     */
    public static byte[] vssx() throws IOException {
        // A stencil: the document relates only to masters, with no pages or windows.
        Map<String, Object> parts = document("rId1", REL + "masters", "masters/masters.xml");
        // Two masters with IDs 2 and 3, reached through rId1 and rId2 below. Both use the same 1
        // by 0.5 box contents and differ only in name.
        parts.put("visio/masters/masters.xml", "<Masters " + NS + ">" + master("2", "Box", "rId1")
            + master("3", "Card", "rId2") + "</Masters>");
        parts.put("visio/masters/_rels/masters.xml.rels", rels("rId1", REL + "master", "master1.xml",
            "rId2", REL + "master", "master2.xml"));
        parts.put("visio/masters/master1.xml", masterContents("Box"));
        parts.put("visio/masters/master2.xml", masterContents("Card"));
        return zip(parts);
    }

    /**
     * A zero-filled, fixed-size, little-endian buffer. Writing past its size throws
     * BufferOverflowException, so each caller's size must equal the sum of what it puts.
     */
    private static ByteBuffer le(int size) {
        return ByteBuffer.allocate(size).order(ByteOrder.LITTLE_ENDIAN);
    }

    /**
     * An EMF of 100 x 50 pixels at 96 dpi: header, a red brush, a filled rectangle, a line, end.
     */
    public static byte[] emf() {
        // 200 bytes: the 88-byte header plus six records of 24, 12, 24, 16, 16 and 20 bytes. Each
        // record starts with its type and then its byte size, and the size written second in each
        // group below matches its term here.
        ByteBuffer b = le(88 + 24 + 12 + 24 + 16 + 16 + 20);
        // Header bounds run from 0,0 to 100,50, followed by a frame of 2646 by 1323, which is 100
        // by 50 pixels at 96 dpi in hundredths of a millimetre (100 / 96 × 25.4 × 100 ≈ 2646). The
        // total size comes from capacity(), 200, and the 7 is the number of records.
        b.putInt(1).putInt(88).putInt(0).putInt(0).putInt(100).putInt(50)
            .putInt(0).putInt(0).putInt(2646).putInt(1323).putInt(0x464D4520).putInt(0x10000)
            .putInt(b.capacity()).putInt(7).putShort((short) 2).putShort((short) 0).putInt(0).putInt(0).putInt(0)
            .putInt(1920).putInt(1080).putInt(508).putInt(286);
        // The records follow the order the method comment gives. The brush is created as object 1
        // with colour value 0x0000FF, and object 1 is then selected, so the rectangle from 10,10
        // to 90,40 is filled with it. Next come a move to 0,0 and a line to 99,49, and the last
        // record ends the file.
        b.putInt(39).putInt(24).putInt(1).putInt(0).putInt(0x0000FF).putInt(0);
        b.putInt(37).putInt(12).putInt(1);
        b.putInt(43).putInt(24).putInt(10).putInt(10).putInt(90).putInt(40);
        b.putInt(27).putInt(16).putInt(0).putInt(0);
        b.putInt(54).putInt(16).putInt(99).putInt(49);
        b.putInt(14).putInt(20).putInt(0).putInt(16).putInt(20);
        return b.array();
    }

    /**
     * A placeable WMF of 100 x 50 at 96 units per inch: the same picture as emf().
     */
    public static byte[] wmf() {
        // Each row is one record in 16-bit words: its size in words as a low and a high half, then
        // a function number and its parameters. The first value of each row therefore equals the
        // row's length, 41 words in all. Parameters are stored last-first, so 40, 90, 10, 10 is
        // the rectangle from 10,10 to 90,40, as in emf().
        short[] records = {
            5, 0, 0x020B, 0, 0,
            5, 0, 0x020C, 50, 100,
            7, 0, 0x02FC, 0, 0x00FF, 0, 0,
            4, 0, 0x012D, 0,
            7, 0, 0x041B, 40, 90, 10, 10,
            5, 0, 0x0214, 0, 0,
            5, 0, 0x0213, 49, 99,
            3, 0, 0};
        // 122 bytes: the 22-byte placeable header, the 18-byte standard header, and 41 record
        // words of 2 bytes each.
        ByteBuffer b = le(22 + 18 + 2 * records.length);
        // Placeable header: a key, a zero handle, the bounding box 0,0 to 100,50, 96 units per
        // inch and a zero reserved field, 20 bytes before the checksum.
        b.putInt(0x9AC6CDD7).putShort((short) 0).putShort((short) 0).putShort((short) 0).putShort((short) 100)
            .putShort((short) 50).putShort((short) 96).putInt(0);
        // The checksum is the XOR of the ten 16-bit words just written. getShort with an index
        // reads them without moving the buffer's position, so the checksum is written at byte 20.
        short checksum = 0;
        for (int i = 0; i < 10; i++) {
            checksum ^= b.getShort(2 * i);
        }
        b.putShort(checksum);
        // Standard header: the size 9 + 41 = 50 words covers this 9-word header and all records
        // (18 + 82 = 100 bytes). The 1 is the object count, for the single brush, and the 7 is the
        // longest row in records.
        b.putShort((short) 1).putShort((short) 9).putShort((short) 0x0300).putInt(9 + records.length)
            .putShort((short) 1).putInt(7).putShort((short) 0);
        for (short r : records) {
            b.putShort(r);
        }
        return b.array();
    }
}

/*
 * Runs the command-line importers through Main.run on bytes written to a temporary file, then
 * parses what they write back with SchemeParser (or PrimLibrary for stencils) and checks the
 * resulting objects. The run helper returns null whenever the command exits non-zero, so failing
 * imports are asserted with assertNull, and the all helper flattens nested graphic blocks so
 * shapes and texts can be found at any depth. Inputs come from VisioFiles builders, from shape XML
 * assembled here out of named cells, and in one case from an Excel workbook built with Apache POI.
 * Every run reuses the same in and out paths inside the per-test directory.
 */
package inform.agent;

import inform.adt.InformException;
import inform.adt.taggedio.TaggedReader;
import inform.agent.schemes.AttributeDef;
import inform.agent.schemes.BaseGraphic;
import inform.agent.schemes.Diagram;
import inform.agent.schemes.Ellipse;
import inform.agent.schemes.GraphicBlock;
import inform.agent.schemes.Paragraph;
import inform.agent.schemes.PhxImage;
import inform.agent.schemes.PhxLayer;
import inform.agent.schemes.Polyline;
import inform.agent.schemes.PrimLibrary;
import inform.agent.schemes.Primitive;
import inform.agent.schemes.RectTextLine;
import inform.agent.schemes.Scheme;
import inform.agent.schemes.SchemeEngine;
import inform.agent.schemes.SchemeObject;
import inform.agent.schemes.SchemeParser;
import inform.agent.schemes.VisioFiles;
import inform.agent.schemes.VisioOldFormatsConverter;
import inform.agent.schemes.VsdxReader;

import java.awt.Color;
import java.lang.reflect.Constructor;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.poi.hssf.record.RecordBase;
import org.apache.poi.hssf.record.chart.AreaRecord;
import org.apache.poi.hssf.record.chart.BarRecord;
import org.apache.poi.hssf.record.chart.ChartRecord;
import org.apache.poi.hssf.usermodel.HSSFChart;
import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.util.CellRangeAddress;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class VisioCommandsTest {
    /**
     * JUnit injects a fresh directory for each test method, so files left by one test never reach
     * another, but runs within one test share the same two names.
     */
    @TempDir
    Path dir;

    /**
     * Writes the input to dir/in, runs the command with the in and out paths as its two arguments,
     * and returns the out bytes only when the exit code is 0, otherwise null without reading the
     * file.
     */
    private byte[] run(String command, byte[] input) throws Exception {
        Path in = dir.resolve("in");
        Path out = dir.resolve("out");
        Files.write(in, input);
        // Removing output left by an earlier call in the same test keeps a stale file from being
        // taken for this run's result; the package-rejection test relies on out not existing after
        // two failing runs.
        Files.deleteIfExists(out);
        int code = Main.run(new String[]{command, in.toString(), out.toString()});
        return code == 0 ? Files.readAllBytes(out) : null;
    }

    /**
     * Depth-first with the parent before its children: adds bg, then recurses into each child of a
     * GraphicBlock whose Objects list is not null; the passed list is filled in place and
     * returned, so callers hand in a fresh one.
     */
    private static List<BaseGraphic> all(BaseGraphic bg, List<BaseGraphic> result) {
        result.add(bg);
        if (bg instanceof GraphicBlock && ((GraphicBlock) bg).Objects != null) {
            for (BaseGraphic child : ((GraphicBlock) bg).Objects) {
                all(child, result);
            }
        }
        return result;
    }

    @Test
    void importVsdxWritesTheDrawingAsAScheme() throws Exception {
        // The command writes a scheme stream; parse turns it into SchemeObject records, and
        // parseObject later turns single records into graphics against the engine built over the
        // same scheme.
        Scheme scheme = new SchemeParser().parse(run("import-vsdx", VisioFiles.vsdx()));
        SchemeEngine engine = new SchemeEngine(scheme);
        Map<Double, Double> backPages = new HashMap<>();
        Set<String> layers = new HashSet<>();
        Map<String, Paragraph> texts = new HashMap<>();
        List<BaseGraphic> shapes = new ArrayList<>();
        // Sorts the objects three ways by type: 116 records with their tag-6 value, 204 records by
        // caption into the layer set, and every other object with a positive ID and a type other
        // than 117 as a top-level shape.
        for (SchemeObject obj : scheme.getObjects()) {
            if (obj.getType() == 116) {
                TaggedReader r = new TaggedReader(obj.getParams());
                // The entry starts at 0 so that a record without tag 6 is still counted; if tag 6
                // appears more than once the last value wins.
                backPages.put(obj.getID(), 0d);
                while (r.next()) {
                    if (r.getCurrentTag() == 6) {
                        backPages.put(obj.getID(), r.getDouble());
                    }
                }
            } else if (obj.getType() == 204) {
                layers.add(new SchemeParser().parseObject(obj, engine).StringProps.Caption);
            } else if (obj.getID() > 0 && obj.getType() != 117) {
                BaseGraphic bg = new SchemeParser().parseObject(obj, engine);
                shapes.add(bg);
                // Paragraphs may sit inside groups, so the whole subtree is searched; a text that
                // occurs twice keeps the paragraph found last.
                for (BaseGraphic g : all(bg, new ArrayList<>())) {
                    if (g instanceof Paragraph) {
                        texts.put(((Paragraph) g).getText(), (Paragraph) g);
                    }
                }
            }
        }
        // a page and two background pages, each back page reference naming a page of the scheme
        assertEquals(3, backPages.size());
        // Keeps only values equal to a collected ID, so exactly two of the three entries must
        // refer to another record of this type.
        assertEquals(2, backPages.values().stream().filter(backPages::containsKey).count());
        assertEquals(Set.of("Косметический слой", "Flow", "Page-1", "Background-0", "Background-1"), layers);
        // on the page: two boxes, the connector, the group and the picture; one box on the background
        assertEquals(6, shapes.size());
        assertTrue(texts.keySet().containsAll(Set.of("Alpha bold", "Beta", "Back")));
        // The first line of the Alpha bold text must split into two runs with different font
        // styles, the second one red.
        List<RectTextLine.PartTextLine> parts = texts.get("Alpha bold").Lines.get(0).Parts;
        assertEquals(2, parts.size());
        assertEquals(0, parts.get(0).fontStyle);
        assertEquals(1, parts.get(1).fontStyle);
        assertEquals(Color.RED, parts.get(1).fontColor);
        // a text over the whole box is inscribed in it
        assertTrue(((AttributeDef) texts.get("Alpha bold")).Inscribe);
        for (RectTextLine line : texts.get("Beta").Lines) {
            for (RectTextLine.PartTextLine part : line.Parts) {
                assertNull(part.fontBgColor, "a fully transparent text background is none");
            }
        }
        // the connector's ends are glued to the two boxes
        Polyline connector = (Polyline) shapes.stream().filter(s -> s instanceof Polyline).findFirst().orElseThrow();
        Set<Double> joins = new HashSet<>();
        for (BaseGraphic.GluePoint gp : connector.GluePoints) {
            joins.add(gp.joinId);
        }
        assertEquals(2, joins.size());
        // The first two shapes are the boxes; each must own a glue point with a non-zero join id
        // that the connector also uses, and a zero id never counts.
        for (BaseGraphic box : shapes.subList(0, 2)) {
            assertTrue(box.GluePoints.stream().anyMatch(gp -> gp.joinId != 0 && joins.contains(gp.joinId)));
        }
        // Shape order follows the comment above: 0 and 1 the boxes, 2 the connector, 3 the group
        // with two nested blocks, 4 the picture.
        GraphicBlock group = (GraphicBlock) shapes.get(3);
        assertEquals(2, group.Objects.stream().filter(o -> o instanceof GraphicBlock).count());
        PhxImage image = (PhxImage) shapes.get(4);
        assertTrue(image.BmpWidth > 0 && image.Content.length > 0);
    }

    @Test
    void anOvalBecomesAnEllipse() throws Exception {
        // A 2 by 1 inch shape whose geometry row is an ellipse; the import turns inches into
        // millimetres, so width 2 gives 2 × 25.4 = 50.8 and height 1 gives 25.4, checked below to
        // 1e-6.
        String oval = "<Shape ID='1' NameU='Oval' Type='Shape' LineStyle='0' FillStyle='0' TextStyle='0'>"
            + VisioFiles.cells("PinX", "2", "PinY", "3", "Width", "2", "Height", "1", "LocPinX", "1", "LocPinY", "0.5")
            + "<Section N='Geometry' IX='0'><Row T='Ellipse' IX='1'>"
            + VisioFiles.cells("X", "1", "Y", "0.5", "A", "2", "B", "0.5", "C", "1", "D", "1") + "</Row></Section></Shape>";
        // The embedded object's bytes are empty because the oval has no ForeignData that could
        // refer to them.
        byte[] drawing = VisioFiles.page(oval, "object.xls", new byte[0]);
        Scheme scheme = new SchemeParser().parse(run("import-vsdx", drawing));
        // The type 215 record is the one parseObject reads back as an Ellipse; orElseThrow fails
        // the test if there is none.
        SchemeObject object = scheme.getObjects().stream().filter(o -> o.getType() == 215).findFirst().orElseThrow();
        Ellipse ellipse = (Ellipse) new SchemeParser().parseObject(object, new SchemeEngine(scheme));
        assertEquals(50.8, ellipse.SideX, 1e-6);
        assertEquals(25.4, ellipse.SideY, 1e-6);

        // the same drawing embedded in another one: its layer named like its page is the page's layer
        String embedding = "<Shape ID='1' NameU='Drawing' Type='Foreign'>" + VisioFiles.cells("PinX", "2", "PinY", "3",
            "Width", "2", "Height", "1", "LocPinX", "1", "LocPinY", "0.5", "ImgWidth", "2", "ImgHeight", "1")
            + "<ForeignData ForeignType='Object'><Rel r:id='rId1'/></ForeignData></Shape>";
        // The first drawing's bytes are embedded as object.vsdx behind a Foreign shape, so the
        // import has to read one Visio package inside another.
        scheme = new SchemeParser().parse(run("import-vsdx", VisioFiles.page(embedding, "object.vsdx", drawing)));
        object = scheme.getObjects().stream().filter(o -> o.getType() == 202).findFirst().orElseThrow();
        BaseGraphic block = new SchemeParser().parseObject(object, new SchemeEngine(scheme));
        // The ellipse may sit at any depth under the block, so the flattened subtree is searched.
        assertTrue(all(block, new ArrayList<>()).stream().anyMatch(g -> g instanceof Ellipse));
    }

    @Test
    void aShapeOfAThemeComposedFromSchemesIsStyled() throws Exception {
        // no theme holds the shape's theme 7, so one is composed of the default base theme and the
        // schemes 5; line colour 100 asks for a variant colour that the schemes do not have
        String box = "<Shape ID='1' NameU='Box' Type='Shape' LineStyle='0' FillStyle='0' TextStyle='0'>"
            + VisioFiles.cells("PinX", "2", "PinY", "3", "Width", "2", "Height", "1", "LocPinX", "1", "LocPinY", "0.5",
                "ThemeIndex", "7", "ColorSchemeIndex", "5", "ConnectorSchemeIndex", "5", "FontSchemeIndex", "5",
                "EffectSchemeIndex", "5", "QuickStyleLineColor", "100")
            + "<Section N='Geometry' IX='0'><Row T='RelMoveTo' IX='1'>" + VisioFiles.cells("X", "0", "Y", "0")
            + "</Row><Row T='RelLineTo' IX='2'>" + VisioFiles.cells("X", "1", "Y", "1") + "</Row></Section></Shape>";
        // Only the count of type 210 records is checked: the import must succeed and keep exactly
        // one box although its theme and line colour indexes cannot be matched as described above.
        Scheme scheme = new SchemeParser().parse(run("import-vsdx", VisioFiles.page(box, "object.xls", new byte[0])));
        assertEquals(1, scheme.getObjects().stream().filter(o -> o.getType() == 210).count());
    }

    @Test
    void anEmbeddedExcelChartBecomesADiagram() throws Exception {
        HSSFWorkbook workbook = new HSSFWorkbook();
        HSSFSheet sheet = workbook.createSheet("Data");
        String[] labels = {"Q1", "Q2"};
        // Two rows: labels Q1 and Q2 in column A, 10 × (r + 1) giving 10 and 20 in column B, and r
        // + 0.5 giving 0.5 and 1.5 in column C.
        for (int r = 0; r < 2; r++) {
            Row row = sheet.createRow(r);
            row.createCell(0).setCellValue(labels[r]);
            row.createCell(1).setCellValue(10 * (r + 1));
            row.createCell(2).setCellValue(r + 0.5);
        }
        // HSSFChart's constructor is not public, so it is reached by reflection; the instance
        // built with a null record only serves to call createBarChart on the sheet.
        Constructor<HSSFChart> make = HSSFChart.class.getDeclaredConstructor(HSSFSheet.class, ChartRecord.class);
        make.setAccessible(true);
        make.newInstance(sheet, null).createBarChart(workbook, sheet);
        // After createSeries the chart must hold at least two series, since the loop below sets
        // series 0 and 1.
        HSSFChart.getSheetCharts(sheet)[0].createSeries();
        HSSFChart.HSSFSeries[] series = HSSFChart.getSheetCharts(sheet)[0].getSeries();
        for (int k = 0; k < 2; k++) {
            // Series k takes its values from rows 0 to 1 of column k + 1 and its category labels
            // from column A.
            series[k].setValuesCellRange(new CellRangeAddress(0, 1, k + 1, k + 1));
            series[k].setCategoryLabelsCellRange(new CellRangeAddress(0, 1, 0, 0));
        }
        // an area chart: POI makes bar charts only
        List<RecordBase> records = sheet.getSheet().getRecords();
        // Replacing each BarRecord in the sheet's own record list with an AreaRecord changes the
        // chart type in the saved bytes.
        records.replaceAll(r -> r instanceof BarRecord ? new AreaRecord() : r);
        java.io.ByteArrayOutputStream xls = new java.io.ByteArrayOutputStream();
        workbook.write(xls);
        String shape = "<Shape ID='1' NameU='Chart' Type='Foreign'>" + VisioFiles.cells("PinX", "2", "PinY", "3",
            "Width", "2", "Height", "1", "LocPinX", "1", "LocPinY", "0.5", "ImgWidth", "2", "ImgHeight", "1")
            + "<ForeignData ForeignType='Object'><Rel r:id='rId1'/></ForeignData></Shape>";
        // The workbook bytes are embedded as object.xls behind a Foreign shape.
        Scheme scheme = new SchemeParser().parse(run("import-vsdx", VisioFiles.page(shape, "object.xls", xls.toByteArray())));
        SchemeObject chart = scheme.getObjects().stream().filter(o -> o.getType() == 235).findFirst().orElseThrow();
        // The first series of the type 235 record must come back with SType 3 for the area chart.
        assertEquals(3, ((Diagram) new SchemeParser().parseObject(chart, new SchemeEngine(scheme))).SeriesList.get(0).SType);
        List<List<Object>> tables = new ArrayList<>();
        // Each type 118 record becomes one flat list: every tag-3 raw entry is read as a nested
        // column whose tag-3 items are numbers and tag-4 items strings, kept in stream order.
        for (SchemeObject obj : scheme.getObjects()) {
            if (obj.getType() == 118) {
                List<Object> values = new ArrayList<>();
                TaggedReader r = new TaggedReader(obj.getParams());
                while (r.next()) {
                    if (r.getCurrentTag() == 3) {
                        TaggedReader column = new TaggedReader(r.getRaw());
                        while (column.next()) {
                            if (column.getCurrentTag() == 3) {
                                values.add(column.getDouble());
                            } else if (column.getCurrentTag() == 4) {
                                values.add(column.getString());
                            }
                        }
                    }
                }
                tables.add(values);
            }
        }
        // per series: the indexes, the values, the labels
        assertEquals(List.of(List.of(0d, 1d, 10d, 20d, "Q1", "Q2"), List.of(0d, 1d, 0.5, 1.5, "Q1", "Q2")), tables);
    }

    @Test
    void importVssxWritesTheStencilAsALibrary() throws Exception {
        // The import-vssx output is a library stream, not a scheme, so it is loaded through
        // PrimLibrary.load with an engine over an empty scheme.
        PrimLibrary library = PrimLibrary.load(new TaggedReader(run("import-vssx", VisioFiles.vssx())),
            new SchemeEngine(new Scheme()));
        List<String> captions = new ArrayList<>();
        // Captions are gathered in the iteration order of the Primitives map, so the list
        // comparison below also fixes that order.
        for (Primitive p : library.Primitives.values()) {
            captions.add(p.Caption);
            assertFalse(p.BG.Objects.isEmpty());
            // the master's label is as high as its font
            assertTrue(p.BG.Objects.stream().anyMatch(o -> o instanceof AttributeDef && ((AttributeDef) o).SideY > 0));
        }
        assertEquals(List.of("Box", "Card"), captions);
    }

    @Test
    void bytesThatAreNoVisioPackageEndInTheReadersError() throws Exception {
        // Both commands must exit non-zero on bytes that are no package, and neither may leave an
        // output file behind.
        assertNull(run("import-vsdx", "no package".getBytes()));
        assertNull(run("import-vssx", new byte[]{1, 2, 3}));
        assertFalse(Files.exists(dir.resolve("out")));
        // Called directly, the reader throws an InformException carrying this exact message.
        InformException e = assertThrows(InformException.class, () -> new VsdxReader().importVsdx("no".getBytes()));
        assertEquals("Содержимое не является документом Visio", e.getMessage());
    }

    @Test
    void importWmfTurnsAMetafileIntoASchemeWithItsPicture() throws Exception {
        // EMF and WMF inputs must give the same result: a layer record of type 204 first, then a
        // type 218 picture that refers to that layer.
        for (byte[] picture : List.of(VisioFiles.emf(), VisioFiles.wmf())) {
            Scheme scheme = new SchemeParser().parse(run("import-wmf", picture));
            List<SchemeObject> objects = scheme.getObjects();
            assertEquals(List.of(204, 218), objects.stream().map(SchemeObject::getType).toList());
            PhxImage image = (PhxImage) new SchemeParser().parseObject(objects.get(1), new SchemeEngine(scheme));
            // The picture keeps its 100 by 50 bitmap size, and its width in the scheme is also
            // 100.
            assertEquals(100, image.BmpWidth);
            assertEquals(50, image.BmpHeight);
            assertEquals(100, image.SideX);
            assertEquals(objects.get(0).getID(), image.LayerID);
        }
        // Unlike the Visio importers, import-wmf still exits 0 on bytes that are no metafile,
        // writing a scheme with no objects.
        assertTrue(new SchemeParser().parse(run("import-wmf", "no picture".getBytes())).getObjects().isEmpty());
    }

    @Test
    void oldVisioFormatsAreRefusedByTheConvertersLicenceCheck() throws Exception {
        // Builds a root directory whose lib folder holds a converter jar copied from target, so
        // the converter can be loaded from the path the test sets.
        Files.createDirectories(dir.resolve("root/lib"));
        Files.copy(Path.of("target", "aspose-diagram-stand-in.jar"), dir.resolve("root/lib/aspose-diagram-stand-in.jar"));
        // Ini.RootPath is a shared static, so the old value is saved and restored in finally even
        // when an assertion fails.
        String root = Ini.RootPath;
        Ini.RootPath = dir.resolve("root").toString();
        try {
            // A converter made with null must fail on a one-byte input with an InformException
            // that wraps another; each is recognised by the suffix of its message.
            InformException e = assertThrows(InformException.class, () -> new VisioOldFormatsConverter(null)
                .convertOldVisioFormatToNew(new byte[]{1}, VisioOldFormatsConverter.SaveFormat.VSDX));
            assertTrue(e.getMessage().endsWith("004"));
            assertTrue(e.getCause().getMessage().endsWith("002"));
            // The import-vsd command must fail on the same byte as well, so run returns null.
            assertNull(run("import-vsd", new byte[]{1}));
        } finally {
            Ini.RootPath = root;
        }
    }
}

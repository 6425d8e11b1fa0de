/*
 * Checks scheme drawings: storing a scheme's objects and parsing them back, the primitive
 * library's tagged form, and the geometry of shapes. Each graphic is turned into bytes by asBinary
 * and wrapped in a SchemeObject; the scheme saves all objects, SchemeParser reads them back, and
 * parseObject rebuilds each graphic, with bytes compared at every step. The geometry tests trace
 * origins, glue points, rotations and table spans through calcOrgAndAdjust, the SchemeEngine
 * transforms and setVertex, checking worked numbers within EPS.
 */
package inform.agent.schemes;

import inform.adt.taggedio.ByteArrayOutputStream;
import inform.adt.taggedio.TaggedReader;
import inform.adt.taggedio.TaggedWriter;
import org.junit.jupiter.api.Test;

import java.awt.Color;
import java.awt.geom.AffineTransform;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

class SchemeTest {

    /**
     * Tolerance for computed coordinates, which pass through floating-point sums and rotations.
     */
    private static final double EPS = 1e-9;

    /**
     * Each string becomes one text line; with no strings the cell starts without lines and the
     * caller adds its own.
     */
    private static TableCell cell(Table table, String... lines) {
        // as Table gives its cells on reading
        TableCell cell = new TableCell();
        cell.bColor = table.bColor;
        cell.pColor = table.pColor;
        cell.BkColor = table.BkColor;
        cell.PenPattern = table.PenPattern;
        cell.BrushPattern = table.BrushPattern;
        cell.lWidth = table.lWidth;
        cell.Transparent = table.Transparent;
        cell.TransparentBorder = table.TransparentBorder;
        cell.LayerID = table.LayerID;
        for (String line : lines)
            cell.Lines.addLine(line);
        return cell;
    }

    /**
     * 3 x 3 cells: (0,0) spans two columns, (1,2) two rows; (1,0) has a line of two styled parts.
     */
    private static Table table() {
        // Grid totals are widths 10 + 20 + 15 = 45 and heights 5 + 6 + 7 = 18, so the extents set
        // below, ±22.5 and ±9, centre the table on its origin.
        Table t = new Table();
        t.ID = 40;
        t.LayerID = 20;
        t.bColor = Color.YELLOW;
        t.pColor = Color.BLUE;
        t.lWidth = 0.5;
        t.BrushPattern = 0;
        t.Transparent = 200;
        t.widths.add(10d);
        t.widths.add(20d);
        t.widths.add(15d);
        t.heights.add(5d);
        t.heights.add(6d);
        t.heights.add(7d);
        t.MinPtX = -22.5;
        t.MaxPtX = 22.5;
        t.MinPtY = -9;
        t.MaxPtY = 9;
        ArrayList<TableCell> r0 = new ArrayList<>();
        TableCell wide = cell(t, "wide");
        wide.colSpan = 2;
        r0.add(wide);
        // The slot under wide's span still gets a placeholder cell with a single space, as rows
        // keep one cell per column.
        r0.add(cell(t, " "));
        r0.add(cell(t, "c"));
        ArrayList<TableCell> r1 = new ArrayList<>();
        TableCell styled = cell(t);
        // The parts' texts, Bold and a space plus text, join into the line's text Bold text; the
        // first part is styled, the second coloured red.
        RectTextLine line = styled.Lines.addLine("Bold text");
        RectTextLine.PartTextLine bold = new RectTextLine.PartTextLine();
        bold.text = "Bold";
        bold.fontStyle = 1;
        bold.fontHeight = 4;
        RectTextLine.PartTextLine plain = new RectTextLine.PartTextLine();
        plain.text = " text";
        plain.fontColor = Color.RED;
        line.Parts.add(bold);
        line.Parts.add(plain);
        r1.add(styled);
        r1.add(cell(t, "x", "y"));
        TableCell tall = cell(t, "tall");
        tall.rowSpan = 2;
        tall.bColor = Color.GREEN;
        // tall spans rows 1 and 2 in the last column, so row 2 ends with another placeholder.
        r1.add(tall);
        ArrayList<TableCell> r2 = new ArrayList<>();
        r2.add(cell(t, "a"));
        r2.add(cell(t, "b"));
        r2.add(cell(t, " "));
        t.rows.add(r0);
        t.rows.add(r1);
        t.rows.add(r2);
        return t;
    }

    private static byte[] save(Scheme scheme) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Both saves in the test use the same arguments, so the byte comparison checks only the
        // round trip.
        scheme.saveAll(out, null, true, false);
        return out.toByteArray();
    }

    @Test
    void schemeIsSavedAndParsedBackToTheSameObjects() throws IOException {
        Scheme scheme = new Scheme();
        // A property object and a page object come first and the graphics after them, which is why
        // the parse loop further down starts at index 2.
        scheme.placeLast(scheme.createPropObject(-6));

        SchemeObject page = new SchemeObject(1, 116);
        ByteArrayOutputStream pageParams = new ByteArrayOutputStream();
        TaggedWriter pw = new TaggedWriter(pageParams);
        // The page's params are its name under tag 1 and the stored layout, raw, under tag 2.
        pw.putString(1, "Страница 1");
        SchemePageLayout layout = new SchemePageLayout();
        layout.setFormat(4);
        layout.setPortrait(true);
        ByteArrayOutputStream layoutBytes = new ByteArrayOutputStream();
        layout.store(new TaggedWriter(layoutBytes));
        pw.putRaw(2, layoutBytes);
        page.setParams(pageParams.toByteArray());
        scheme.placeLast(page);

        PhxLayer layer = new PhxLayer();
        layer.ID = 20;
        layer.setCaption("Страница 1");
        layer.pColor = Color.BLACK;
        layer.lWidth = 0.25;

        Polyline poly = new Polyline();
        poly.ID = 30;
        poly.LayerID = 20;
        poly.Points = new BaseGraphic.RealPoint[] {new BaseGraphic.RealPoint(0, 0), new BaseGraphic.RealPoint(10, 5),
                new BaseGraphic.RealPoint(20, 0)};
        // Glue point on vertex 0 at (0,0); its join id 77 and vertex index must survive the round
        // trip.
        poly.addGluePointToVertex(0, 0, 0);
        poly.GluePoints.get(0).joinId = 77;
        poly.EndVisArrowType = 3;

        Paragraph par = new Paragraph();
        par.ID = 31;
        par.LayerID = 20;
        par.lfHeight = 5;
        par.Align = 2;
        par.Lines.FontColor = Color.RED;
        Paragraph.setMLineText(par, List.of("First line", "Second line"), false, 0, false, true);
        par.freshSides();

        Table table = table();
        BaseGraphic[] shapes = {layer, poly, par, table};
        for (BaseGraphic bg : shapes) {
            // Each shape becomes a SchemeObject of its own id and shape type, with its asBinary
            // bytes as the params the parser later rebuilds it from.
            SchemeObject obj = new SchemeObject(bg.ID, bg.shapeType());
            obj.setParams(bg.asBinary());
            obj.setLastModUser(5);
            obj.setRevision(1);
            scheme.placeLast(obj);
        }
        byte[] saved = save(scheme);

        SchemeParser parser = new SchemeParser();
        Scheme read = parser.parse(saved);
        assertEquals(scheme.getObjects().size(), read.getObjects().size());
        for (int i = 0; i < read.getObjects().size(); i++) {
            SchemeObject a = scheme.getObjects().get(i);
            SchemeObject b = read.getObjects().get(i);
            assertEquals(a.getID(), b.getID());
            assertEquals(a.getType(), b.getType());
            assertEquals(a.getLastModUser(), b.getLastModUser());
            assertEquals(a.getRevision(), b.getRevision());
            // Every object comes back in the same order with the same id, type, user, revision and
            // params.
            assertArrayEquals(a.getParams(), b.getParams());
        }
        assertArrayEquals(saved, save(read), "a second save gives the same bytes");

        // the graphics come back from their params, and write the same params again
        SchemeEngine engine = new SchemeEngine(read);
        List<BaseGraphic> parsed = new ArrayList<>();
        // Indexes 0 and 1 are the property and page objects; from 2 on come layer, polyline,
        // paragraph and table, in the order the parsed list is read below.
        for (int i = 2; i < read.getObjects().size(); i++) {
            SchemeObject obj = read.getObjects().get(i);
            BaseGraphic bg = parser.parseObject(obj, engine);
            // Re-encoding each rebuilt graphic must reproduce its params byte for byte; the class
            // name is the failure message.
            assertArrayEquals(obj.getParams(), bg.asBinary(), bg.getClass().getSimpleName());
            parsed.add(bg);
        }
        assertEquals("Страница 1", ((PhxLayer) parsed.get(0)).StringProps.Caption);
        Polyline poly2 = (Polyline) parsed.get(1);
        // Vertex 1 keeps the x of 10 it was given.
        assertEquals(10, poly2.getVertexX(1));
        assertEquals(77, poly2.GluePoints.get(0).joinId);
        assertEquals(0, poly2.GluePoints.get(0).vertIdx);
        Paragraph par2 = (Paragraph) parsed.get(2);
        assertEquals("First line\nSecond line", par2.getText());
        assertEquals(Color.RED, par2.Lines.FontColor);
        Table table2 = (Table) parsed.get(3);
        assertEquals(Color.YELLOW, table2.bColor);
        assertEquals(200, table2.Transparent);
        // The extents ±9 come back as stored.
        assertEquals(table.MinPtY, table2.MinPtY);
        assertEquals(table.MaxPtY, table2.MaxPtY);
        assertEquals(3, table2.rows.size());
        // Spans and a cell's own colour survive; tall's green replaces the table's yellow only for
        // that cell.
        assertEquals(2, table2.rows.get(0).get(0).colSpan);
        assertEquals(2, table2.rows.get(1).get(2).rowSpan);
        assertEquals(Color.GREEN, table2.rows.get(1).get(2).bColor);
        // A cell with lines x and y reports its text joined by a newline.
        assertEquals("x\ny", table2.rows.get(1).get(1).getText());
        RectTextLine styled = table2.rows.get(1).get(0).Lines.get(0);
        assertEquals("Bold text", styled.Text);
        assertEquals(2, styled.Parts.size());
        assertEquals(1, styled.Parts.get(0).fontStyle);
        assertEquals(Color.RED, styled.Parts.get(1).fontColor);
    }

    @Test
    void primitiveLibraryIsStoredAndReadBack() throws IOException {
        GraphicBlock block = new GraphicBlock();
        block.ID = 50;
        Rectangle rect = new Rectangle();
        rect.ID = 51;
        rect.SideX = 20;
        rect.SideY = 10;
        rect.OrgX = 15;
        AttributeDef att = new AttributeDef();
        att.ID = 52;
        att.setCaption("Атрибут 1");
        att.setText("value");
        att.Inscribe = true;
        block.Objects = new ArrayList<>(List.of(rect, att));
        // Settles the block's origin and extents over its two children before the block is stored.
        block.calcOrgAndAdjust(BaseGraphic.NO_POINT, true);
        PrimParam param = new PrimParam();
        param.Name = "Cost";
        param.Value = "10";
        param.setShowInContextMenu(true);
        block.BlockParams.add(param);
        Primitive prim = new Primitive();
        prim.setID(block.ID);
        prim.BG = block;
        // Here the primitive and its block hold the same parameter list object.
        prim.PrimParams = block.BlockParams;
        prim.Caption = "Примитив 1";
        prim.ImportID = "5";
        prim.Imported = true;
        PrimLibrary lib = new PrimLibrary(0.0);
        // Primitives are keyed by key(); the read side finds this one under 50d, the block id as a
        // double.
        lib.Primitives.put(prim.key(), prim);

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        TaggedWriter w = new TaggedWriter(out);
        lib.store(w);
        w.flush();
        byte[] stored = out.toByteArray();

        PrimLibrary read = PrimLibrary.load(new TaggedReader(stored), null);
        Primitive prim2 = read.Primitives.get(50d);
        assertEquals("Примитив 1", prim2.Caption);
        assertEquals("5", prim2.ImportID);
        assertTrue(prim2.Imported);
        assertEquals("Cost", prim2.PrimParams.get(0).Name);
        assertTrue(prim2.BG.BlockParams.get(0).ShowInContextMenu);
        assertEquals(2, prim2.BG.Objects.size());
        Rectangle rect2 = (Rectangle) prim2.BG.Objects.get(0);
        assertEquals(20, rect2.SideX);
        AttributeDef att2 = (AttributeDef) prim2.BG.Objects.get(1);
        assertEquals("Атрибут 1", att2.StringProps.Caption);
        assertEquals("value", att2.getText());
        // After reading, the attribute's parent is the very block it was loaded into.
        assertSame(prim2.BG, att2.ParentGB);

        ByteArrayOutputStream again = new ByteArrayOutputStream();
        TaggedWriter w2 = new TaggedWriter(again);
        read.store(w2);
        w2.flush();
        // Storing the read library again must give the original bytes.
        assertArrayEquals(stored, again.toByteArray());
    }

    @Test
    void glueAndVertexRulesHold() {
        Polyline line = new Polyline();
        // Two vertices, (10,10) and (30,20), whose centre is (20,15).
        line.Points = new BaseGraphic.RealPoint[] {new BaseGraphic.RealPoint(10, 10), new BaseGraphic.RealPoint(30, 20)};
        // Glue point on vertex 1, at that vertex's position (30,20).
        line.addGluePointToVertex(30, 20, 1);
        line.calcOrgAndAdjust(BaseGraphic.NO_POINT, true);
        // the origin moves to the centre; points and glue points follow
        assertEquals(20, line.OrgX, EPS);
        assertEquals(15, line.OrgY, EPS);
        // Relative to the new origin vertex 0 is (10 - 20, 10 - 15) = (-10,-5), and the glue point
        // (30 - 20, 20 - 15) = (10,5).
        assertEquals(-10, line.getVertexX(0), EPS);
        assertEquals(5, line.GluePoints.get(0).ptY, EPS);
        // a glue point on a vertex moves with it
        line.setVertex(1, 12, 7);
        // Moving vertex 1 to (12,7) carries its glue point to x 12.
        assertEquals(12, line.GluePoints.get(0).ptX, EPS);
        // addGluePoint appends; getGluePoint finds a point within tolerance only
        line.addGluePoint(-10, -5);
        assertEquals(-10, line.GluePoints.get(1).ptX, EPS);
        // A point 1e-8 away still finds the glue point at (-10,-5), while one 0.1 away finds none.
        assertSame(line.GluePoints.get(1), line.getGluePoint(-10 + 1e-8, -5));
        assertNull(line.getGluePoint(-10.1, -5));
        line.addDynamicGluePoint();
        BaseGraphic.GluePoint dynamic = line.DynamicGluePoint;
        line.addDynamicGluePoint();
        // A second addDynamicGluePoint keeps the same dynamic point object rather than making a
        // new one.
        assertSame(dynamic, line.DynamicGluePoint);

        // children's glue points go up to the block, in block coordinates
        Rectangle rect = new Rectangle();
        rect.SideX = 4;
        rect.SideY = 2;
        rect.OrgX = 100;
        rect.OrgY = 50;
        rect.addGluePoint(2, 0);
        GraphicBlock block = new GraphicBlock();
        block.Objects = new ArrayList<>(List.of(rect));
        // The block's origin moves to the rectangle's centre (100,50), and its extents are half
        // the rectangle's size: x from -2, y up to 1.
        block.calcOrgAndAdjust(BaseGraphic.NO_POINT, true);
        assertEquals(100, block.OrgX, EPS);
        assertEquals(-2, block.MinPtX, EPS);
        assertEquals(1, block.MaxPtY, EPS);
        SchemeUtils.liftGluePoints(block);
        // liftGluePoints takes the glue point off the rectangle; since the rectangle sits on the
        // block origin, (2,0) stays (2,0) in block coordinates.
        assertNull(rect.GluePoints);
        assertEquals(2, block.GluePoints.get(0).ptX, EPS);
        assertEquals(0, block.GluePoints.get(0).ptY, EPS);
        BaseGraphic.RealRect bounds = block.getMinMaxRect();
        // In parent coordinates the block runs from 100 - 2 = 98 on the left to 50 + 1 = 51 at the
        // bottom.
        assertEquals(98, bounds.Left, EPS);
        assertEquals(51, bounds.Bottom, EPS);
        // The repeated (1,1) is dropped, leaving (1,1) and (2,1).
        assertEquals(2, SchemeUtils.removeDuplicatePoints(new BaseGraphic.RealPoints() {{
            add(new BaseGraphic.RealPoint(1, 1));
            add(new BaseGraphic.RealPoint(1, 1));
            add(new BaseGraphic.RealPoint(2, 1));
        }}).size());
        assertTrue(SchemeUtils.isPointOnLine(0, 0, 10, 10, 5, 5));
        // (11,11) lies on the line through both ends but beyond (10,10), so it is not on the
        // segment.
        assertFalse(SchemeUtils.isPointOnLine(0, 0, 10, 10, 11, 11));
    }

    @Test
    void rotatedShapeTransformsIntoItsParent() throws Exception {
        Rectangle rect = new Rectangle();
        rect.SideX = 20;
        rect.SideY = 10;
        rect.OrgX = 100;
        rect.OrgY = 50;
        rect.TransProps = new TransformProps();
        // convertAngle turns -π/2 radians into 90 degrees, and NormAngle wraps -90 to 270.
        rect.TransProps.Angle = SchemeUtils.convertAngle(-Math.PI / 2);
        assertEquals(90, rect.TransProps.Angle, EPS);
        assertEquals(270, SchemeEngine.NormAngle(-90), EPS);
        // the right edge's middle turns a quarter, below the origin (y points down)
        double[] p = SchemeEngine.MulPointsTM(SchemeEngine.GenTransform(rect), new double[] {10, 0});
        assertEquals(100, p[0], EPS);
        assertEquals(60, p[1], EPS);
        BaseGraphic.RealPoint q = SchemeUtils.rotatePoint(10, 0, 90);
        assertEquals(0, q.X, EPS);
        assertEquals(10, q.Y, EPS);
        // Turned a quarter, the 20 by 10 rectangle covers 10 by 20 around (100,50): left 95, right
        // 105, top 40, bottom 60.
        BaseGraphic.RealRect r = rect.getMinMaxRect();
        assertEquals(95, r.Left, EPS);
        assertEquals(40, r.Top, EPS);
        assertEquals(105, r.Right, EPS);
        assertEquals(60, r.Bottom, EPS);
        // the centre shift is applied before the rotation, as an origin moved by the turned shift
        rect.TransProps.CenterX = 4;
        // The shift (4,0) turned a quarter is (0,4), so the local origin lands at (100,54).
        double[] shifted = SchemeEngine.MulPointsTM(SchemeEngine.GenTransform(rect), new double[] {0, 0});
        assertEquals(100, shifted[0], EPS);
        assertEquals(54, shifted[1], EPS);
        AffineTransform back = SchemeEngine.GenTransform(rect);
        back.invert();
        double[] local = SchemeEngine.MulPointsTM(back, shifted);
        // The inverted transform maps that point back to local x 0.
        assertEquals(0, local[0], EPS);

        // a rotated block keeps its children where they are when its origin moves to their centre
        Rectangle child = new Rectangle();
        child.SideX = 2;
        child.SideY = 2;
        child.OrgX = 10;
        GraphicBlock block = new GraphicBlock();
        block.TransProps = new TransformProps();
        block.TransProps.Angle = 90;
        block.Objects = new ArrayList<>(List.of(child));
        // The child's centre (10,0) in the block's turned frame is (0,10) in the parent, so the
        // block origin moves there and the child's own origin becomes 0.
        block.calcOrgAndAdjust(BaseGraphic.NO_POINT, true);
        assertEquals(0, block.OrgX, EPS);
        assertEquals(10, block.OrgY, EPS);
        assertEquals(0, child.OrgX, EPS);
    }

    @Test
    void tableCellsAreFoundAcrossSpans() throws IOException {
        // The test table is encoded and parsed again, so the spans and sizes below are what the
        // parser derives.
        Table table = (Table) new SchemeParser().parseObject(233, new TaggedReader(table().asBinary()), null);
        // covered slots keep their place in the rows but are left out of the objects
        assertTrue(table.rows.get(0).get(1).spanning);
        assertTrue(table.rows.get(2).get(2).spanning);
        assertFalse(table.rows.get(1).get(1).spanning);
        // Nine slots minus the two covered ones leave 7 cell objects.
        assertEquals(7, table.Objects.size());
        TableCell wide = table.rows.get(0).get(0);
        // wide spans columns of width 10 and 20, so it is 30 by 5.
        assertEquals(30, wide.SideX, EPS);
        assertEquals(5, wide.SideY, EPS);
        assertSame(table, wide.ParentGB);
        TableCell tall = table.rows.get(1).get(2);
        // tall spans rows of height 6 and 7, so 13.
        assertEquals(13, tall.SideY, EPS);
        // a cell covers its grid rectangle in table coordinates (the table centred on 0)
        BaseGraphic.RealRect r = tall.getMinMaxRect();
        // Its column starts at -22.5 + 10 + 20 = 7.5 and ends at 22.5; its rows start at -9 + 5 =
        // -4 and end at 9.
        assertEquals(7.5, r.Left, EPS);
        assertEquals(22.5, r.Right, EPS);
        assertEquals(-4, r.Top, EPS);
        assertEquals(9, r.Bottom, EPS);
        // The covered slot still holds its single-space line.
        assertNotNull(table.rows.get(0).get(1).Lines.get(0));

        // dragging a corner handle moves that corner only; an edge handle changes one side
        table.setVertex(2, 30, 12);
        // Handle 2 moves the corner at (22.5,9) to (30,12): x from -22.5 to 30 gives 52.5, y from
        // -9 to 12 gives 21.
        assertEquals(52.5, table.SideX, EPS);
        assertEquals(21, table.SideY, EPS);
        table.setVertex(4, 0, -15);
        assertEquals(52.5, table.SideX, EPS);
        // The table is centred again after each drag, so y spans ±10.5; handle 4 sets the top to
        // -15, giving -15 to 10.5 = 25.5, while the width stays 52.5.
        assertEquals(25.5, table.SideY, EPS);
    }
}

/*
 * Tests the ODG content code. The first test parses a hand-written content.xml, registers its
 * automatic styles and runs the page parser, then checks the resulting figure tree. It covers
 * figure kinds, lengths converted to millimetres, path points, and style values rewritten into the
 * converter's own codes, including values inherited from parent styles. The second test goes the
 * other way: it builds ODF style property maps from scheme objects (layer, polyline, paragraph and
 * text run) and checks the literal ODF values they produce.
 */
package inform.agent.schemes.converters.odg.content;

import inform.agent.schemes.Paragraph;
import inform.agent.schemes.PhxLayer;
import inform.agent.schemes.Polyline;
import inform.agent.schemes.RectTextLine;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Color;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.jupiter.api.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

class OdgContentTest {

    /**
     * The prefixes are bound to one-letter URIs. The default DocumentBuilderFactory is not
     * namespace-aware, so elements are looked up by prefixed names such as draw:page.
     */
    private static final String CONTENT = """
            <office:document-content xmlns:office="o" xmlns:style="s" xmlns:text="t" xmlns:draw="d"
                xmlns:fo="f" xmlns:svg="v">
             <office:font-face-decls><style:font-face style:name="Arial1" svg:font-family="'Arial'"/></office:font-face-decls>
             <office:automatic-styles>
              <style:style style:name="gr1"><style:graphic-properties draw:fill-color="#ff0000"
                svg:stroke-width="0.5mm" draw:stroke="dash" draw:stroke-dash="Dot"/></style:style>
              <style:style style:name="gr2" style:parent-style-name="gr1">
               <style:graphic-properties draw:marker-end="Arrow" draw:opacity="60%"/></style:style>
              <style:style style:name="P1"><style:paragraph-properties fo:text-align="center"/>
               <style:text-properties fo:font-size="10pt" style:font-name="Arial1" fo:font-weight="bold"/></style:style>
              <style:style style:name="P2" style:parent-style-name="P1">
               <style:text-properties fo:font-style="italic"/></style:style>
             </office:automatic-styles>
             <office:body><office:drawing><draw:page>
              <draw:g>
               <draw:rect draw:style-name="gr1" svg:x="1cm" svg:y="2cm" svg:width="3cm" svg:height="4cm"/>
               <draw:path svg:x="10mm" svg:y="10mm" svg:width="20mm" svg:height="10mm"
                 svg:viewBox="0 0 2000 1000" svg:d="M0 0c500 0 1000 500 1000 1000s1000 0 1000-1000z"/>
              </draw:g>
              <draw:line draw:style-name="gr2" svg:x1="1cm" svg:y1="1cm" svg:x2="5cm" svg:y2="3cm"/>
              <draw:ellipse svg:x="2cm" svg:y="2cm" svg:width="4cm" svg:height="2cm"/>
              <draw:circle svg:cx="5cm" svg:cy="5cm" svg:r="1cm" draw:kind="arc"/>
              <draw:caption svg:x="1cm" svg:y="1cm" svg:width="1cm" svg:height="1cm"/>
              <draw:frame svg:x="1cm" svg:y="8cm" svg:width="6cm" svg:height="2cm"><draw:text-box>
               <text:p text:style-name="P1">Title</text:p><text:p text:style-name="P2">a<text:s text:c="2"/>b</text:p>
               <text:p text:style-name="P2"/></draw:text-box></draw:frame>
              <draw:connector svg:x1="1cm" svg:y1="2cm" svg:x2="3cm" svg:y2="4cm" draw:start-shape="id1"
                draw:start-glue-point="2"/>
              <draw:measure svg:x1="0cm" svg:y1="0cm" svg:x2="10cm" svg:y2="0cm"><text:p>100</text:p></draw:measure>
             </draw:page></office:drawing></office:body>
            </office:document-content>""";

    @Test
    void pageBecomesFigureTreeWithTextsAndStyles() throws Exception {
        Document content = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(new ByteArrayInputStream(CONTENT.getBytes(StandardCharsets.UTF_8)));
        // Styles are registered from the same document before setPage; the style assertions below
        // rely on this order.
        OdgAutomaticStyles.register(content);
        OdgDeepContentPageParser parser = new OdgDeepContentPageParser();
        // System.err is swapped for a buffer to capture what the parser reports. It is restored in
        // finally, so a parse failure cannot leave the stream redirected for later tests.
        PrintStream err = System.err;
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        System.setErr(new PrintStream(log, true, StandardCharsets.UTF_8));
        try {
            parser.setPage((Element) content.getElementsByTagName("draw:page").item(0));
        } finally {
            System.setErr(err);
        }
        // The caption is reported rather than converted: of the page's eight children, only seven
        // become figures.
        assertTrue(log.toString(StandardCharsets.UTF_8).contains("draw:caption"));

        List<OdgFigure> figures = parser.getParserShape().childShape;
        assertEquals(7, figures.size());
        // The first figure is the draw:g group, whose children keep document order: the rectangle,
        // then the path.
        List<OdgFigure> group = ((OdgGraphicGroup) figures.get(0)).childShape;
        OdgFigure rect = group.get(0);
        assertEquals(FigureType.RECTANGLE, rect.figureType);
        // Lengths come out in millimetres: 1cm, 2cm, 3cm and 4cm become 10, 20, 30 and 40.
        assertArrayEquals(new double[]{10, 20, 30, 40}, new double[]{rect.x, rect.y, rect.width, rect.height});
        Map<String, String> rectStyle = rect.style.getStyleProperty().styles;
        assertEquals("#ff0000", rectStyle.get("draw:fill-color"));
        // The stroke width 0.5mm is stored as the bare number 0.5, and draw:stroke dash becomes
        // the code 2.
        assertEquals("0.5", rectStyle.get("svg:stroke-width"));
        assertEquals("2", rectStyle.get("draw:stroke"));
        OdgFigure path = group.get(1);
        assertEquals(FigureType.REGION, path.figureType);
        // The 2000 by 1000 viewBox maps onto 20 by 10 mm at 10,10, so each unit is 0.01 mm. M0 0
        // gives 10,10. The relative c gives controls 15,10 and 20,15 and the end point 20,20. s
        // reflects the previous control about 1000,1000 to 1000,1500, which gives 20,25, then
        // 30,20 and the end point 30,10. z closes with a straight cubic whose controls lie on its
        // ends: 30,10, 10,10, 10,10.
        assertArrayEquals(new double[]{10, 10, 15, 10, 20, 15, 20, 20, 20, 25, 30, 20, 30, 10, 30, 10, 10, 10, 10, 10},
                path.points.get(0), 1e-9);

        OdgFigure line = figures.get(1);
        assertEquals(FigureType.POLYLINE, line.figureType);
        assertArrayEquals(new double[]{10, 10, 50, 30}, line.points.get(0));
        Map<String, String> lineStyle = line.style.getStyleProperty().styles;
        // gr2 has no fill colour of its own, so #ff0000 comes from its parent gr1. The Arrow
        // marker becomes code 3, and opacity 60% becomes 102, which is 255 × (100 − 60) / 100.
        assertEquals("#ff0000", lineStyle.get("draw:fill-color"));
        assertEquals("3", lineStyle.get("draw:marker-end"));
        assertEquals("102", lineStyle.get("draw:opacity"));

        assertEquals(FigureType.ELLIPSE, figures.get(2).figureType);
        OdgFigure circle = figures.get(3);
        assertEquals(FigureType.SPLINE, circle.figureType);
        // draw:kind arc turns the circle into a SPLINE. Its box starts at the centre minus the
        // radius, 50 − 10 = 40, with width and height 2 × 10 = 20.
        assertArrayEquals(new double[]{40, 40, 20, 20}, new double[]{circle.x, circle.y, circle.width, circle.height});

        OdgFigure frame = figures.get(4);
        assertEquals(FigureType.PARAGRAPH, frame.figureType);
        List<OdgText.OdgPartText> parts = frame.text.getPartTexts();
        // Five runs: Title; a; the two spaces from text:s with text:c 2; b; and one run for the
        // empty third paragraph.
        assertEquals(5, parts.size());
        assertEquals("Title", parts.get(0).text);
        assertTrue(parts.get(0).newLine);
        Map<String, String> title = parts.get(0).textPStyle.getStyleProperty().styles;
        // Title's P1 values: centre alignment becomes 2, and font face Arial1 resolves through
        // font-face-decls to its family with the quotes removed. Bold becomes font-style 1.
        assertEquals("2", title.get("fo:text-align"));
        assertEquals("Arial", title.get("style:font-name"));
        assertEquals("1", title.get("fo:font-style"));
        assertEquals("  ", parts.get(2).text);
        Map<String, String> body = parts.get(3).textPStyle.getStyleProperty().styles;
        // P2 inherits bold and centring from P1 and adds italic, so its font-style is 3, where
        // bold alone gave 1. The empty paragraph has the same style and gets an equal map.
        assertEquals("3", body.get("fo:font-style"));
        assertEquals("2", body.get("fo:text-align"));
        assertEquals(body, parts.get(4).textPStyle.getStyleProperty().styles);

        OdgConnector connector = (OdgConnector) figures.get(5);
        // The connector's points are x1, y1, x2, y2 in millimetres. With no draw:end-glue-point,
        // the end glue point is -1.
        assertArrayEquals(new double[]{10, 20, 30, 40}, connector.points.get(0));
        assertEquals("id1", connector.startShape);
        assertEquals(2, connector.startGluePoint);
        assertEquals(-1, connector.endGluePoint);
        // The measure keeps its label text and gets no style, having no draw:style-name.
        assertEquals("100", figures.get(6).text.getPartTexts().get(0).text);
        assertNull(figures.get(6).style);
    }

    @Test
    void schemeShapesBecomeOdfStyleProperties() {
        PhxLayer layer = new PhxLayer();
        layer.pColor = Color.BLUE;
        layer.FontColor = Color.GRAY;
        Polyline polyline = new Polyline();
        polyline.lWidth = 0.5;
        polyline.PenPattern = 2;
        polyline.EndVisArrowType = 3;
        polyline.EndVisArrowSize = 1.5;
        // With the last argument 2, the width 0.5 comes out as 0.1cm, and the arrow size 1.5 as a
        // marker width of 0.3cm; the stroke colour comes from the layer's pColor.
        Map<String, String> pen = new OdgStyleGraphicsProperties(polyline, layer, 2).styles;
        assertEquals("#0000ff", pen.get("svg:stroke-color"));
        assertEquals("0.1cm", pen.get("svg:stroke-width"));
        assertEquals("dash", pen.get("draw:stroke"));
        assertEquals("Dot", pen.get("draw:stroke-dash"));
        assertEquals("Arrow", pen.get("draw:marker-end"));
        assertEquals("0.3cm", pen.get("draw:marker-end-width"));
        // Building the properties a second time gives the same marker width, so the first
        // construction leaves nothing behind that changes it.
        assertEquals("0.3cm", new OdgStyleGraphicsProperties(polyline, layer, 2).styles.get("draw:marker-end-width"));
        assertEquals("solid", pen.get("draw:fill"));

        Paragraph paragraph = new Paragraph();
        paragraph.ShowBackground = true;
        paragraph.bColor = Color.YELLOW;
        paragraph.Align = 2;
        paragraph.VertAlign = 2;
        paragraph.SideX = 40;
        RectTextLine line = paragraph.Lines.addLine("Note");
        line.FontName = "Arial";
        line.FontStyle = 1;
        // SideX 40 becomes fo:min-width 4.0cm, the value read as millimetres. Align 2 and
        // VertAlign 2 give centre and middle.
        Map<String, String> box = new OdgStyleGraphicsProperties(paragraph, layer).styles;
        assertEquals("#ffff00", box.get("draw:fill-color"));
        assertEquals("center", box.get("draw:textarea-horizontal-align"));
        assertEquals("middle", box.get("draw:textarea-vertical-align"));
        assertEquals("4.0cm", box.get("fo:min-width"));
        assertEquals("center", new OdgStyleParagraphProperties(paragraph).styles.get("fo:text-align"));
        // FontStyle 1 on the line gives bold. The colour comes from the layer's FontColor.
        Map<String, String> font = new OdgStyleTextProperties(paragraph, layer, 1).styles;
        assertEquals("Arial", font.get("style:font-name"));
        assertEquals("bold", font.get("fo:font-weight"));
        assertEquals("#808080", font.get("fo:color"));

        RectTextLine.PartTextLine part = new RectTextLine.PartTextLine();
        part.fontHeight = 7.054;
        // Bits 0b0110 give italic and a solid underline, and ssScript 2 gives superscript at 58%.
        // With no font name set, the run gets Liberation Sans.
        part.fontStyle = 0b0110;
        part.ssScript = 2;
        part.fontColor = Color.RED;
        // fontHeight 7.054 with the factor 0.5 is expected to give 10pt, compared as a number once
        // the pt suffix is removed.
        Map<String, String> run = new OdgStyleTextProperties(part, 0.5).styles;
        assertEquals(10, Double.parseDouble(run.get("fo:font-size").replace("pt", "")), 1e-9);
        assertEquals("italic", run.get("fo:font-style"));
        assertEquals("solid", run.get("style:text-underline-style"));
        assertEquals("super 58%", run.get("style:text-position"));
        assertEquals("#ff0000", run.get("fo:color"));
        assertEquals("Liberation Sans", run.get("style:font-name"));
    }
}

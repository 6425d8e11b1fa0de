/*
 * Turns one draw:* element of a page into a shape model: shared attributes first (names, styles
 * from the current thread's OdgAutomaticStyles registry, the box in millimetres, draw:transform),
 * then an outline chosen by tag. Point lists and path data arrive in viewBox units and are mapped
 * onto the finished box by fitViewBox. readPath stores every command as a cubic segment and
 * reduces all-straight paths to end points afterwards. Subclasses run this constructor first, then
 * set their own type, points or text.
 */
package inform.agent.schemes.converters.odg.content;

import inform.adt.collections.DoubleList;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * A shape of a drawing page, and the base of the other shapes. Built from draw:rect,
 * draw:polyline, draw:polygon, draw:path and draw:custom-shape. Lengths are in millimetres on the
 * page.
 * <p>
 * A custom shape is taken by its bounding box: an ellipse when its geometry is of type "ellipse",
 * else a rectangle. Path arcs are taken as straight segments to their end points.
 */
public class OdgFigure {

    /**
     * Splits draw:transform into function name and raw arguments; "rotate (0.5) translate (2cm
     * 1cm)" yields ("rotate", "0.5"), then ("translate", "2cm 1cm").
     */
    private static final Pattern TRANSFORM = Pattern.compile("(\\w+)\\s*\\(([^)]*)\\)");
    private static final String NUMBER = "[-+]?(\\d+\\.?\\d*|\\.\\d+)([eE][-+]?\\d+)?";
    private static final Pattern NUMBERS = Pattern.compile(NUMBER);
    /**
     * A token is one command letter or one number, so commas and spaces fall away; "1-2" splits
     * into "1" and "-2", and "1.5.5" into "1.5" and ".5".
     */
    private static final Pattern PATH_TOKEN = Pattern.compile("[MmLlHhVvCcSsQqTtAaZz]|" + NUMBER);
    private static final String COMMANDS = "MLHVCSQTAZ";
    /**
     * ARGUMENTS[i] is the argument count of COMMANDS.charAt(i): C takes 6, A takes 7, Z none; the
     * two must stay in step.
     */
    private static final int[] ARGUMENTS = {2, 2, 1, 1, 6, 4, 4, 2, 7, 0};

    public FigureType figureType;
    public String name;
    public String id;
    public String layer;
    /**
     * Null when draw:style-name is empty or not registered on this thread.
     */
    public OdgStyleStyle style;
    /** The paragraph style of the shape's text (draw:text-style-name). */
    public OdgStyleStyle textStyle;
    public double x, y, width, height;
    /** Radians, anticlockwise, about the top left corner (draw:transform). */
    public double rotation;
    /**
     * The outline, one x,y array per subpath; empty for a shape given by its box. SPLINE and
     * REGION outlines are cubic Béziers: the start point, then two control points and the end
     * point of each segment.
     */
    public List<double[]> points = new ArrayList<>();
    public OdgText text;

    /**
     * Leaves figureType null and the box at zero; the page root group is built this way, with no
     * element.
     */
    protected OdgFigure() {
    }

    public OdgFigure(Element element) {
        name = element.getAttribute("draw:name");
        id = element.hasAttribute("draw:id") ? element.getAttribute("draw:id") : element.getAttribute("xml:id");
        layer = element.getAttribute("draw:layer");
        // OdgAutomaticStyles.register must have run on this thread before any figure is built, or
        // both styles come back null.
        style = styleByName(element.getAttribute("draw:style-name"));
        textStyle = styleByName(element.getAttribute("draw:text-style-name"));
        x = length(element, "svg:x");
        y = length(element, "svg:y");
        width = length(element, "svg:width");
        height = length(element, "svg:height");
        // Runs after svg:x and svg:y are read, so a translate overrides them, and before
        // fitViewBox, which maps points onto the shifted position.
        readTransform(element.getAttribute("draw:transform"));
        text = readText(element);

        // Other tags, such as draw:frame, draw:line or draw:g, leave figureType null and points
        // empty for the subclass; OdgFrame picks its type only while figureType is still null.
        switch (element.getTagName()) {
            case "draw:rect":
                figureType = FigureType.RECTANGLE;
                break;
            case "draw:polyline":
            case "draw:polygon":
                figureType = element.getTagName().equals("draw:polyline") ? FigureType.POLYLINE : FigureType.POLYGON;
                points.add(readNumbers(element.getAttribute("draw:points")));
                fitViewBox(element);
                break;
            case "draw:path":
                readPath(element.getAttribute("svg:d"));
                fitViewBox(element);
                break;
            case "draw:custom-shape":
                Element geometry = firstChild(element, "draw:enhanced-geometry");
                // With no draw:enhanced-geometry child, or any other geometry type, a custom shape
                // is a rectangle with no outline.
                figureType = geometry != null && geometry.getAttribute("draw:type").equals("ellipse")
                        ? FigureType.ELLIPSE : FigureType.RECTANGLE;
                break;
        }
    }

    static OdgStyleStyle styleByName(String name) {
        return new OdgAutomaticStyles(name).getStyleByName(name);
    }

    /**
     * An absent length is 0.
     */
    static double length(Element element, String attribute) {
        String value = element.getAttribute(attribute);
        // parseSizeValue gives centimetres: "2cm" gives 20, "5mm" gives 5, "1in" gives 25.4.
        return value.isEmpty() ? 0 : OdgUtils.asMillimeters(OdgUtils.parseSizeValue(value));
    }

    static Element firstChild(Element element, String tagName) {
        NodeList nodes = element.getChildNodes();
        for (int i = 0; i < nodes.getLength(); i++) {
            if (nodes.item(i).getNodeName().equals(tagName)) {
                return (Element) nodes.item(i);
            }
        }
        return null;
    }

    /**
     * The paragraphs of the element, then the paragraphs of its lists.
     */
    static OdgText readText(Element element) {
        OdgText text = new OdgText(element);
        NodeList nodes = element.getChildNodes();
        for (int i = 0; i < nodes.getLength(); i++) {
            if (nodes.item(i).getNodeName().equals("text:list")) {
                text.getPartTexts().addAll(new OdgText((NodeList) nodes.item(i)).getPartTexts());
            }
        }
        return text;
    }

    /**
     * Reads rotate and translate; a translate gives the position in place of svg:x and svg:y.
     */
    private void readTransform(String transform) {
        Matcher matcher = TRANSFORM.matcher(transform);
        while (matcher.find()) {
            // Arguments split on spaces or commas: "translate(2cm,1cm)" gives "2cm" and "1cm".
            String[] args = matcher.group(2).trim().split("[\\s,]+");
            if (matcher.group(1).equals("rotate")) {
                // Read as a bare number with no unit; a later rotate replaces an earlier one, and
                // a translate with one argument puts y at 0.
                rotation = Double.parseDouble(args[0]);
            } else if (matcher.group(1).equals("translate")) {
                x = OdgUtils.asMillimeters(OdgUtils.parseSizeValue(args[0]));
                y = args.length > 1 ? OdgUtils.asMillimeters(OdgUtils.parseSizeValue(args[1])) : 0;
            }
        }
    }

    /**
     * Keeps every number in order and ignores all else, so either separator works; text with no
     * number, such as an absent attribute, gives an empty array.
     */
    private static double[] readNumbers(String text) {
        DoubleList numbers = new DoubleList(16);
        Matcher matcher = NUMBERS.matcher(text);
        while (matcher.find()) {
            numbers.add(Double.parseDouble(matcher.group()));
        }
        return toArray(numbers);
    }

    private static double[] toArray(DoubleList list) {
        double[] array = new double[list.size()];
        for (int i = 0; i < array.length; i++) {
            array[i] = list.get(i);
        }
        return array;
    }

    /**
     * Maps the points from the svg:viewBox onto svg:x, svg:y, svg:width and svg:height.
     */
    private void fitViewBox(Element element) {
        double[] box = readNumbers(element.getAttribute("svg:viewBox"));
        if (box.length < 4) {
            return;
        }
        // A zero viewBox width or height collapses that axis onto x or y rather than dividing by
        // zero.
        double scaleX = box[2] == 0 ? 0 : width / box[2];
        double scaleY = box[3] == 0 ? 0 : height / box[3];
        for (double[] path : points) {
            for (int i = 0; i + 1 < path.length; i += 2) {
                // With viewBox "0 0 1000 500" and a 20 by 10 mm box at (5, 0), the point (500,
                // 250) lands on (15, 5).
                path[i] = x + (path[i] - box[0]) * scaleX;
                path[i + 1] = y + (path[i + 1] - box[1]) * scaleY;
            }
        }
    }

    /**
     * Reads svg:d into Bézier subpaths and sets the type: curves make a SPLINE, or a REGION when
     * closed; straight segments make a POLYLINE, or a POLYGON when closed, and keep only their
     * end points.
     */
    private void readPath(String d) {
        List<String> tokens = new ArrayList<>();
        Matcher matcher = PATH_TOKEN.matcher(d);
        while (matcher.find()) {
            tokens.add(matcher.group());
        }
        List<DoubleList> paths = new ArrayList<>();
        // The subpath being filled, null before the first drawing command and after each Z; it
        // holds a start x,y and then six values per segment.
        DoubleList path = null;
        // Both flags cover the whole path: one curve or one Z anywhere sets the type and storage
        // of every subpath.
        boolean curved = false;
        boolean closed = false;
        // current point, subpath start, last control point
        double cx = 0, cy = 0, sx = 0, sy = 0, kx = 0, ky = 0;
        char command = 'M';
        // The upper-case previous command; S and T mirror the last control point only when it was
        // C or S, or Q or T.
        char previous = ' ';
        int i = 0;
        while (i < tokens.size()) {
            boolean letter = Character.isLetter(tokens.get(i).charAt(0));
            if (letter) {
                command = tokens.get(i++).charAt(0);
            }
            char upper = Character.toUpperCase(command);
            int count = ARGUMENTS[COMMANDS.indexOf(upper)];
            // Parsing stops, keeping what was read, at numbers following a Z with no new command,
            // or when fewer numbers remain than the command needs.
            if (count == 0 && !letter || i + count > tokens.size()) {
                break;
            }
            double ox = Character.isLowerCase(command) ? cx : 0;
            double oy = Character.isLowerCase(command) ? cy : 0;
            // A drawing command with no open subpath opens one at the current point, which is the
            // origin before any moveto and the subpath start after Z.
            if (upper != 'M' && upper != 'Z' && path == null) {
                path = new DoubleList(16);
                paths.add(path);
                path.add(cx);
                path.add(cy);
            }
            double[] n = new double[7];
            for (int k = 0; k < count; k++) {
                n[k] = Double.parseDouble(tokens.get(i + k));
            }
            i += count;
            double x1, y1, x2, y2, ex, ey;
            switch (upper) {
                case 'M':
                    cx = sx = ox + n[0];
                    cy = sy = oy + n[1];
                    path = new DoubleList(16);
                    paths.add(path);
                    path.add(cx);
                    path.add(cy);
                    // coordinates after a moveto are linetos
                    command = Character.isLowerCase(command) ? 'l' : 'L';
                    previous = upper;
                    // No segment for a moveto; previous becomes M so a following S or T does not
                    // mirror.
                    continue;
                case 'Z':
                    closed = true;
                    ex = sx;
                    ey = sy;
                    x1 = cx;
                    y1 = cy;
                    x2 = ex;
                    y2 = ey;
                    // Already at the start: no closing segment is added and the subpath just ends.
                    if (cx == sx && cy == sy) {
                        path = null;
                        previous = upper;
                        continue;
                    }
                    break;
                case 'C':
                case 'S':
                    int at = upper == 'C' ? 2 : 0;
                    boolean smooth = previous == 'C' || previous == 'S';
                    // S after C or S mirrors the previous second control through the current
                    // point, so current x 10 and previous 8 give 12; otherwise it uses the current
                    // point. kx and ky keep this segment's second control.
                    x1 = upper == 'C' ? ox + n[0] : smooth ? 2 * cx - kx : cx;
                    y1 = upper == 'C' ? oy + n[1] : smooth ? 2 * cy - ky : cy;
                    x2 = kx = ox + n[at];
                    y2 = ky = oy + n[at + 1];
                    ex = ox + n[at + 2];
                    ey = oy + n[at + 3];
                    curved = true;
                    break;
                case 'Q':
                case 'T':
                    boolean quadratic = previous == 'Q' || previous == 'T';
                    // T mirrors the last quadratic control the same way; kx and ky then hold the
                    // quadratic control, not a cubic one.
                    double qx = upper == 'Q' ? ox + n[0] : quadratic ? 2 * cx - kx : cx;
                    double qy = upper == 'Q' ? oy + n[1] : quadratic ? 2 * cy - ky : cy;
                    kx = qx;
                    ky = qy;
                    ex = ox + n[upper == 'Q' ? 2 : 0];
                    ey = oy + n[upper == 'Q' ? 3 : 1];
                    // The quadratic becomes a cubic with controls two thirds of the way from each
                    // end to its control: (0,0) via (3,3) to (6,0) gives (2,2) and (4,2).
                    x1 = cx + 2 * (qx - cx) / 3;
                    y1 = cy + 2 * (qy - cy) / 3;
                    x2 = ex + 2 * (qx - ex) / 3;
                    y2 = ey + 2 * (qy - ey) / 3;
                    curved = true;
                    break;
                default:
                    // H keeps y, V keeps x, an arc goes straight to its sixth and seventh
                    // arguments, and L goes to its pair.
                    ex = upper == 'H' ? ox + n[0] : upper == 'V' ? cx : ox + n[upper == 'A' ? 5 : 0];
                    ey = upper == 'V' ? oy + n[0] : upper == 'H' ? cy : oy + n[upper == 'A' ? 6 : 1];
                    // Straight segments are stored as cubics with controls on their ends, so they
                    // can sit inside a curved path.
                    x1 = cx;
                    y1 = cy;
                    x2 = ex;
                    y2 = ey;
            }
            path.add(x1);
            path.add(y1);
            path.add(x2);
            path.add(y2);
            path.add(ex);
            path.add(ey);
            cx = ex;
            cy = ey;
            previous = upper;
            // After a closing segment the next drawing command opens a new subpath.
            if (upper == 'Z') {
                path = null;
            }
        }

        for (DoubleList segments : paths) {
            double[] array = toArray(segments);
            if (!curved) {
                // keep the start and the end of each segment
                double[] ends = new double[2 + (array.length - 2) / 3];
                for (int k = 0; k < ends.length; k += 2) {
                    ends[k] = array[k * 3];
                    ends[k + 1] = array[k * 3 + 1];
                }
                array = ends;
            }
            points.add(array);
        }
        figureType = curved ? (closed ? FigureType.REGION : FigureType.SPLINE)
                : (closed ? FigureType.POLYGON : FigureType.POLYLINE);
    }
}

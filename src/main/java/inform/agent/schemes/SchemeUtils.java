package inform.agent.schemes;

import inform.adt.taggedio.TaggedWriter;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;

/**
 * Units, tolerant comparisons and small geometry for schemes.
 */
public final class SchemeUtils {

    /** how far a point may be from a line and still lie on it, in mm */
    private static final double LINE_TOLERANCE = 1e-3;

    private SchemeUtils() {
    }

    public static final class Colors {
        /** no colour at all, as opposed to null (take it from the layer) */
        public static final Color NONE = new Color(0, 0, 0, 0);

        private Colors() {
        }
    }

    public static int inchToPT(double inch) {
        return (int) Math.round(inch * 72d);
    }

    public static double inchToMM(double inch) {
        return inch * 25.4;
    }

    public static double mmToInch(double mm) {
        return mm / 25.4;
    }

    static double ptToMM(double pt) {
        return pt * 25.4 / 72d;
    }

    public static boolean isEmpty(String s) {
        return s == null || s.isEmpty();
    }

    public static boolean isEqual(double a, double b) {
        return isEqual(a, b, BaseGraphic.FloatTolerance);
    }

    public static boolean isEqual(double a, double b, double tolerance) {
        return Math.abs(a - b) <= tolerance;
    }

    public static boolean isEqual(String a, String b) {
        return Objects.equals(a, b);
    }

    public static boolean isEqual(BaseGraphic.RealPoint a, BaseGraphic.RealPoint b) {
        return isEqual(a, b, BaseGraphic.FloatTolerance);
    }

    public static boolean isEqual(BaseGraphic.RealPoint a, BaseGraphic.RealPoint b, double tolerance) {
        if (a == null || b == null)
            return a == b;
        return isEqual(a.X, b.X, tolerance) && isEqual(a.Y, b.Y, tolerance);
    }

    public static boolean isEqualOrMore(double a, double b, double tolerance) {
        return a >= b - tolerance;
    }

    /**
     * Compares two numbers given as text; text that is no number counts as 0.
     */
    public static boolean isEqualAsDouble(String a, String b) {
        return isEqual(toDouble(a), toDouble(b));
    }

    private static double toDouble(String s) {
        if (isEmpty(s))
            return 0d;
        try {
            return Double.parseDouble(s.trim());
        } catch (NumberFormatException e) {
            return 0d;
        }
    }

    /**
     * Whether a Visio theme index says "as the page" (65534).
     */
    public static boolean isShapeInheritingThemeIdx(String index) {
        return convertInt(index) == 65534;
    }

    /**
     * A whole number from text; a fraction is cut, text that is no number gives 0.
     */
    public static int convertInt(String s) {
        return (int) toDouble(s);
    }

    /**
     * Radians (counter-clockwise, y up) to degrees of the scheme (y down), in [0, 360).
     */
    public static double convertAngle(double radians) {
        double result = SchemeEngine.NormAngle(-radians * 180d / Math.PI);
        return result >= 360d ? result - 360d : result;
    }

    public static List<String> getStrings(String text) {
        if (text == null)
            return new ArrayList<>();
        return new ArrayList<>(Arrays.asList(text.split("\r\n|\r|\n", -1)));
    }

    /**
     * @return the points without those equal to the one before
     */
    public static BaseGraphic.RealPoints removeDuplicatePoints(BaseGraphic.RealPoints points) {
        BaseGraphic.RealPoints result = new BaseGraphic.RealPoints();
        for (BaseGraphic.RealPoint p : points) {
            if (result.isEmpty() || !isEqual(result.get(result.size() - 1), p))
                result.add(p);
        }
        return result;
    }

    /**
     * Moves the glue points of the block's children to the block, in block coordinates; a point
     * the block has already is not repeated.
     */
    public static void liftGluePoints(GraphicBlock block) {
        if (block.Objects == null)
            return;
        for (BaseGraphic child : block.Objects) {
            if (child.GluePoints == null)
                continue;
            for (BaseGraphic.GluePoint gp : child.GluePoints) {
                double[] pt = SchemeEngine.MulPointsTM(SchemeEngine.GenTransform(child), new double[] {gp.ptX, gp.ptY});
                if (block.getGluePoint(pt[0], pt[1]) != null)
                    continue;
                block.addGluePoint(pt[0], pt[1]);
                BaseGraphic.GluePoint lifted = block.GluePoints.get(block.GluePoints.size() - 1);
                lifted.flags = gp.flags;
                lifted.joinId = gp.joinId;
                lifted.contactNumber = gp.contactNumber;
            }
            child.GluePoints = null;
        }
    }

    /**
     * Turns (x, y) about the origin by the angle in degrees, as GenTransform turns.
     */
    public static BaseGraphic.RealPoint rotatePoint(double x, double y, double degrees) {
        double a = Math.toRadians(degrees);
        double cos = Math.cos(a);
        double sin = Math.sin(a);
        return new BaseGraphic.RealPoint(x * cos - y * sin, x * sin + y * cos);
    }

    public static double distance(double x1, double y1, double x2, double y2) {
        return Math.hypot(x2 - x1, y2 - y1);
    }

    /**
     * Whether (px, py) lies on the segment (x1, y1)-(x2, y2), within LINE_TOLERANCE.
     */
    public static boolean isPointOnLine(double x1, double y1, double x2, double y2, double px, double py) {
        double dx = x2 - x1;
        double dy = y2 - y1;
        double len2 = dx * dx + dy * dy;
        double t = len2 == 0d ? 0d : ((px - x1) * dx + (py - y1) * dy) / len2;
        t = Math.max(0d, Math.min(1d, t));
        return distance(x1 + t * dx, y1 + t * dy, px, py) <= LINE_TOLERANCE;
    }

    /**
     * Bounds of x, y pairs; no pairs give an empty rect at 0.
     */
    public static BaseGraphic.RealRect getMinMaxPts(double[] points) {
        BaseGraphic.RealRect r = new BaseGraphic.RealRect();
        if (points.length < 2)
            return r;
        r.Left = r.Right = points[0];
        r.Top = r.Bottom = points[1];
        for (int i = 2; i + 1 < points.length; i += 2) {
            r.Left = Math.min(r.Left, points[i]);
            r.Right = Math.max(r.Right, points[i]);
            r.Top = Math.min(r.Top, points[i + 1]);
            r.Bottom = Math.max(r.Bottom, points[i + 1]);
        }
        return r;
    }

    public static BufferedImage transformImageToABGR(BufferedImage image) {
        if (image.getType() == BufferedImage.TYPE_4BYTE_ABGR)
            return image;
        BufferedImage result = new BufferedImage(image.getWidth(), image.getHeight(), BufferedImage.TYPE_4BYTE_ABGR);
        Graphics2D g = result.createGraphics();
        g.drawImage(image, 0, 0, null);
        g.dispose();
        return result;
    }

    /**
     * 24-bit pixels: blue, green, red; rows bottom-up, each padded to 4 bytes.
     */
    public static byte[] getImagePixels24(BufferedImage image) {
        int w = image.getWidth();
        int h = image.getHeight();
        int stride = (w * 3 + 3) & ~3;
        byte[] result = new byte[stride * h];
        for (int y = 0; y < h; y++) {
            int off = (h - 1 - y) * stride;
            for (int x = 0; x < w; x++) {
                int rgb = image.getRGB(x, y);
                result[off++] = (byte) rgb;
                result[off++] = (byte) (rgb >> 8);
                result[off++] = (byte) (rgb >> 16);
            }
        }
        return result;
    }

    /**
     * Writes a colour as 0x00BBGGRR (Colors.NONE as clNone); null writes nothing.
     */
    public static void writeColor(TaggedWriter writer, int tag, Color color) throws IOException {
        if (color == null)
            return;
        if (color == Colors.NONE) {
            writer.putInt32(tag, SchemeParser.CL_NONE);
            return;
        }
        writer.putInt32(tag, color.getRed() | color.getGreen() << 8 | color.getBlue() << 16);
    }
}

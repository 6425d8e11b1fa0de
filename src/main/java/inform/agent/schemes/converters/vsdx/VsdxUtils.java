package inform.agent.schemes.converters.vsdx;

import inform.agent.schemes.BaseGraphic;
import inform.agent.schemes.VsdxReader;

import java.awt.Color;
import java.awt.geom.AffineTransform;

/**
 * Conversions of Visio cell values. Lengths in cells are inches; the scheme works in millimetres
 * with Y pointing down.
 */
public class VsdxUtils {
    /**
     * Line and fill style of the shape being converted, kept between the objects made from it.
     */
    public static class VsdxShapeStyle {
        public String LinePattern;
        public String lWidth;
        public String LineTransp;
        public String FillPattern;
        public String Transp;
        public Color pColor;
        public Color Color;
        public Color BkColor;

        public VsdxShapeStyle() {
        }
    }

    /**
     * Placement of a shape in its parent: OrgX/OrgY is the pin, CenterX/CenterY the centre of the
     * shape box seen from the pin, ScaleX/ScaleY -1 where the shape is flipped, Angle in degrees.
     */
    public static class VsdxTransformProps {
        public double OrgX;
        public double OrgY;
        public double CenterX;
        public double CenterY;
        public double ScaleX = 1;
        public double ScaleY = 1;
        public double Angle;

        /**
         * The transform from the shape's centred frame to its parent, made of the parts asked for.
         */
        public AffineTransform genTransform(boolean org, boolean angle, boolean scale, boolean center) {
            AffineTransform tm = new AffineTransform();
            if (org) {
                tm.translate(OrgX, OrgY);
            }
            if (angle) {
                tm.rotate(Math.toRadians(Angle));
            }
            if (scale) {
                tm.scale(ScaleX, ScaleY);
            }
            if (center) {
                tm.translate(CenterX, CenterY);
            }
            return tm;
        }
    }

    /**
     * An Ellipse row in millimetres: the radii, the centre seen from the centre of the shape box
     * (not rotated), and the angle of the first axis in radians.
     */
    public static class EllipseRowInfo {
        public double radiusX;
        public double radiusY;
        public double offsetX;
        public double offsetY;
        public double angle;

        public EllipseRowInfo() {
        }
    }

    public static class PolarPoint {
        private final double degrees;
        private final double length;

        PolarPoint(double degrees, double length) {
            this.degrees = degrees;
            this.length = length;
        }

        public double getDegrees() {
            return degrees;
        }

        public double getLength() {
            return length;
        }
    }

    private static final int[] LINE_PATTERNS = {5, 0, 1, 2, 3, 4, 3, 1, 3, 4, 2, 1, 3, 4, 1, 3, 2, 1, 3, 4, 1, 3, 1, 2};
    private static final double[] ARROW_SIZES = {0.04, 0.06, 0.08, 0.12, 0.16, 0.24, 0.32};

    /**
     * Unset, empty and "Themed" cells read as 0; any other text must be a number.
     */
    public static double convertDouble(String v, VsdxShape shape) {
        if (v == null || v.isEmpty() || isThemed(v)) {
            return 0;
        }
        return Double.parseDouble(v);
    }

    public static boolean isThemed(String v) {
        return "Themed".equals(v);
    }

    /**
     * The other value where it is set; with skipUnset empty and "Themed" values do not count.
     */
    static String pick(String current, String other, boolean skipUnset) {
        if (other == null || skipUnset && (other.isEmpty() || isThemed(other))) {
            return current;
        }
        return other;
    }

    private static int patternIndex(String pattern, int unset) {
        if (pattern == null || pattern.isEmpty() || isThemed(pattern)) {
            return unset;
        }
        return (int) Double.parseDouble(pattern);
    }

    /**
     * Visio LinePattern to the pen style: 0 solid, 1 dash, 2 dot, 3 dash-dot, 4 dash-dot-dot,
     * 5 no line. An unset pattern is solid.
     */
    public static int convertLineStyle(String pattern) {
        int p = patternIndex(pattern, 1);
        return p >= 0 && p < LINE_PATTERNS.length ? LINE_PATTERNS[p] : 0;
    }

    public static int convertLineStyle(String pattern, boolean hidden) {
        return hidden ? 5 : convertLineStyle(pattern);
    }

    /**
     * Visio FillPattern to the brush style: 1 no fill, 0 solid, the hatches from 2 on as they are.
     * An unset pattern is solid.
     */
    public static int convertFillStyle(String pattern) {
        int p = patternIndex(pattern, 1);
        return p == 0 ? 1 : p == 1 ? 0 : p;
    }

    public static int convertFillStyle(String pattern, boolean hidden) {
        return hidden ? 1 : convertFillStyle(pattern);
    }

    /**
     * Visio LineCap 0 round, 1 square, 2 flat to the scheme's 1 round, 2 square, 0 flat.
     */
    public static int convertLineCap(String cap) {
        switch (patternIndex(cap, 0)) {
            case 1:
                return 2;
            case 2:
                return 0;
            default:
                return 1;
        }
    }

    public static int convertArrowType(String arrow) {
        return patternIndex(arrow, 0);
    }

    /**
     * Arrow length in millimetres from Visio's size index 0..6, grown by the line width.
     */
    public static double convertArrowSize(String sizeIdx, int arrowType, double lineWidth, double scale) {
        if (arrowType == 0) {
            return 0;
        }
        int idx = Math.max(0, Math.min(ARROW_SIZES.length - 1, patternIndex(sizeIdx, 2)));
        return ARROW_SIZES[idx] * 25.4 * scale + Math.max(lineWidth, 0);
    }

    /**
     * Connection row Type 0 inward, 1 outward, 2 both to the contact bits 1 in, 2 out.
     */
    public static int convertContactNumber(String type) {
        switch (patternIndex(type, 0)) {
            case 1:
                return 2;
            case 2:
                return 3;
            default:
                return 1;
        }
    }

    public static double convertFromRealToPercent(String v, VsdxShape shape) {
        return 100 * convertDouble(v, shape);
    }

    public static PolarPoint convertCartesianToPolar(double x, double y) {
        return new PolarPoint(Math.toDegrees(Math.atan2(y, x)), Math.hypot(x, y));
    }

    /**
     * Places the shape in its parent. Coordinates are relative to the parent's centre when its size
     * is given, else to its origin.
     */
    public static VsdxTransformProps getTransformPropsMM(VsdxShape s, BaseGraphic.RealPoint sizeMM,
                                                         BaseGraphic.RealPoint parentSizeMM, boolean forParagraph) {
        VsdxTransformProps props = new VsdxTransformProps();
        BaseGraphic.RealPoint pin = s.getPinMM();
        BaseGraphic.RealPoint locPin = s.getLocPinMM();
        props.OrgX = pin.X - (parentSizeMM == null ? 0 : 0.5 * parentSizeMM.X);
        props.OrgY = -pin.Y + (parentSizeMM == null ? 0 : 0.5 * parentSizeMM.Y);
        props.CenterX = 0.5 * sizeMM.X - locPin.X;
        props.CenterY = locPin.Y - 0.5 * sizeMM.Y;
        props.ScaleX = s.isFlipX() ? -1 : 1;
        props.ScaleY = s.isFlipY() ? -1 : 1;
        props.Angle = VsdxReader.convertAngle(s.Angle, s);
        return props;
    }

    /**
     * Fills info from an Ellipse row: centre (X, Y) and the ends of its two axes (A, B), (C, D).
     */
    public static boolean calcEllipseRow(VsdxShape s, VsdxGeometryRow row, EllipseRowInfo info) {
        if (row == null || !"Ellipse".equals(row.T)) {
            return false;
        }
        double x = convertDouble(row.X, s);
        double y = convertDouble(row.Y, s);
        double a = convertDouble(row.A, s) - x;
        double b = convertDouble(row.B, s) - y;
        info.radiusX = 25.4 * Math.hypot(a, b);
        info.radiusY = 25.4 * Math.hypot(convertDouble(row.C, s) - x, convertDouble(row.D, s) - y);
        info.offsetX = 25.4 * (x - 0.5 * Math.abs(convertDouble(s.Width, s)));
        info.offsetY = -25.4 * (y - 0.5 * Math.abs(convertDouble(s.Height, s)));
        info.angle = Math.atan2(b, a);
        return true;
    }
}

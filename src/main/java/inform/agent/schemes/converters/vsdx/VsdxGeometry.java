/*
 * Evaluates the rows of a geometry section into the private Path, a set of cubic Bezier chains in
 * local inches. Cell text is converted through VsdxUtils.convertDouble with the owner, and Rel
 * rows are scaled by the owner's width and height. Every public query (countBezier aside) calls
 * evaluate again: getPoints, getMoveArr, getClosed and isRect. The points those queries report
 * therefore stay consistent as long as the rows do not change between calls. getPoints converts
 * inches to millimetres and negates Y. applyProperties merges another section into this one row by
 * row.
 */
package inform.agent.schemes.converters.vsdx;

import inform.adt.collections.IntegerList;
import inform.agent.schemes.BaseGraphic;

import java.util.ArrayList;
import java.util.List;

/**
 * A Geometry section of a shape: its rows are evaluated into paths, curves becoming cubic Bezier
 * segments. Points come out in millimetres with Y pointing down, either in the shape's own frame
 * (local) or placed in its parent by the shape's pin, angle and flips.
 */
public class VsdxGeometry {
    /**
     * CURVE_STEPS is both the number of lines a flattened curve gets and the number of NURBS
     * samples per span. TOLERANCE decides degenerate arcs, rectangle corners and closure.
     */
    private static final int CURVE_STEPS = 8;
    private static final double TOLERANCE = 1e-6;

    public String ID;
    public String NoFill;
    public String NoLine;
    public String NoShow;
    public List<VsdxGeometryRow> rows = new ArrayList<>();
    /**
     * The owner supplies size, pin, local pin and angle. evaluate guards against a null owner, but
     * getPoints and isRect read its members directly.
     */
    private final VsdxShape owner;

    public VsdxGeometry(VsdxShape owner) {
        this.owner = owner;
    }

    /**
     * Merges src into this section: set flags replace, rows are matched by ID and copied, so the
     * rows of src are never shared.
     */
    void applyProperties(VsdxGeometry src) {
        if (src == null) {
            return;
        }
        NoFill = VsdxUtils.pick(NoFill, src.NoFill, false);
        NoLine = VsdxUtils.pick(NoLine, src.NoLine, false);
        NoShow = VsdxUtils.pick(NoShow, src.NoShow, false);
        for (VsdxGeometryRow s : src.rows) {
            // findRow never matches a null ID, so source rows without an ID are appended again on
            // every merge.
            VsdxGeometryRow row = findRow(s.ID);
            if (row == null) {
                row = new VsdxGeometryRow();
                row.ID = s.ID;
                rows.add(row);
            }
            // The new row gets its ID first and then copies the values of s, so the source row
            // object itself is not added.
            row.applyProperties(s);
        }
    }

    VsdxGeometryRow findRow(String id) {
        for (VsdxGeometryRow row : rows) {
            if (row.ID != null && row.ID.equals(id)) {
                return row;
            }
        }
        return null;
    }

    public boolean isNoFill() {
        return "1".equals(NoFill);
    }

    public boolean isNoLine() {
        return "1".equals(NoLine);
    }

    public boolean isNoShow() {
        return "1".equals(NoShow);
    }

    /**
     * Builds MoveTo and four LineTo rows, IDs "1" to "5", returning to the start. The values are
     * stored as text, so they pass through the same conversion as parsed cells. For example, x 0,
     * y 0, w 2, h 1 gives (0,0), (2,0), (2,1), (0,1), (0,0), which getClosed counts as one closed
     * subpath.
     */
    public static VsdxGeometry createBorderGeometry(VsdxShape owner, double x, double y, double w, double h) {
        VsdxGeometry g = new VsdxGeometry(owner);
        double[][] pts = {{x, y}, {x + w, y}, {x + w, y + h}, {x, y + h}, {x, y}};
        for (int i = 0; i < pts.length; i++) {
            VsdxGeometryRow row = new VsdxGeometryRow();
            row.ID = Integer.toString(i + 1);
            row.T = i == 0 ? "MoveTo" : "LineTo";
            row.X = Double.toString(pts[i][0]);
            row.Y = Double.toString(pts[i][1]);
            g.rows.add(row);
        }
        return g;
    }

    /**
     * The evaluated section: subpaths of cubic Bezier chains in local inches, a start point then
     * three points per segment; lines are marked so that they can be drawn straight.
     */
    private static class Path {
        /**
         * The three lists run in parallel. straight[i] holds one flag per segment, so subpaths[i]
         * holds 1 + 3 x segments points; ellipses[i] marks a subpath made by an Ellipse row.
         */
        final List<List<double[]>> subpaths = new ArrayList<>();
        final List<List<Boolean>> straight = new ArrayList<>();
        final List<Boolean> ellipses = new ArrayList<>();
        List<double[]> current;
        List<Boolean> currentStraight;
        /**
         * Starts at the origin, so drawing rows before any MoveTo begin at (0, 0).
         */
        double[] last = {0, 0};

        void moveTo(double x, double y) {
            current = new ArrayList<>();
            currentStraight = new ArrayList<>();
            current.add(new double[]{x, y});
            subpaths.add(current);
            straight.add(currentStraight);
            ellipses.add(false);
            last = new double[]{x, y};
        }

        void ensureStarted() {
            // current is null at the start and after an Ellipse row, so the next segment opens a
            // new subpath at the last point.
            if (current == null) {
                moveTo(last[0], last[1]);
            }
        }

        void lineTo(double x, double y) {
            ensureStarted();
            // The control points sit at the thirds of the line, so the cubic is exactly straight:
            // (0,0) to (3,6) gives (1,2), (2,4), (3,6).
            current.add(new double[]{last[0] + (x - last[0]) / 3, last[1] + (y - last[1]) / 3});
            current.add(new double[]{last[0] + 2 * (x - last[0]) / 3, last[1] + 2 * (y - last[1]) / 3});
            current.add(new double[]{x, y});
            currentStraight.add(true);
            last = new double[]{x, y};
        }

        void curveTo(double x1, double y1, double x2, double y2, double x, double y) {
            ensureStarted();
            current.add(new double[]{x1, y1});
            current.add(new double[]{x2, y2});
            current.add(new double[]{x, y});
            currentStraight.add(false);
            last = new double[]{x, y};
        }

        /**
         * An arc of the unit circle from angle a0 over sweep, mapped by the affine m (x, y, dx of
         * unit x, dy of unit x, dx of unit y, dy of unit y), in pieces of at most 90 degrees.
         */
        void arc(double[] m, double a0, double sweep) {
            // One piece per started quarter turn: a full sweep gives 4 pieces, 100 degrees gives
            // 2, and a zero sweep gives 1. The small epsilon keeps exactly 90 degrees from
            // becoming 2 pieces through rounding.
            int n = Math.max(1, (int) Math.ceil(Math.abs(sweep) / (Math.PI / 2) - 1e-9));
            double step = sweep / n;
            // The usual handle length for a circular cubic; for a 90-degree piece k is about
            // 0.5523.
            double k = 4.0 / 3.0 * Math.tan(step / 4);
            for (int i = 0; i < n; i++) {
                double s = a0 + i * step;
                double e = s + step;
                // Each control point lies along the circle's tangent at the piece's start or end,
                // scaled by k, and is computed before the affine map is applied.
                double[] c1 = map(m, Math.cos(s) - k * Math.sin(s), Math.sin(s) + k * Math.cos(s));
                double[] c2 = map(m, Math.cos(e) + k * Math.sin(e), Math.sin(e) - k * Math.cos(e));
                double[] p = map(m, Math.cos(e), Math.sin(e));
                curveTo(c1[0], c1[1], c2[0], c2[1], p[0], p[1]);
            }
        }

        static double[] map(double[] m, double u, double v) {
            // m[0..1] is the image of the centre, m[2..3] the image of unit x and m[4..5] the
            // image of unit y.
            return new double[]{m[0] + u * m[2] + v * m[4], m[1] + u * m[3] + v * m[5]};
        }
    }

    private double value(String v) {
        return VsdxUtils.convertDouble(v, owner);
    }

    /**
     * Arc from the last point through (cx, cy) to (x, y) on an ellipse whose major axis lies at
     * angle and is ratio times its minor axis.
     */
    private static void ellipticalArcTo(Path path, double x, double y, double cx, double cy, double angle, double ratio) {
        double[] p0 = path.last;
        // A ratio of zero or less is treated as a circle.
        if (ratio <= 0) {
            ratio = 1;
        }
        double cos = Math.cos(angle);
        double sin = Math.sin(angle);
        // into a frame where the ellipse is a circle
        double[][] q = new double[3][];
        double[][] src = {p0, {cx, cy}, {x, y}};
        for (int i = 0; i < 3; i++) {
            double dx = src[i][0];
            double dy = src[i][1];
            // Rotating by minus the angle and dividing x by the ratio turns the ellipse into a
            // circle, where three points fix the centre.
            q[i] = new double[]{(dx * cos + dy * sin) / ratio, -dx * sin + dy * cos};
        }
        double ax = q[0][0], ay = q[0][1], bx = q[1][0], by = q[1][1], ex = q[2][0], ey = q[2][1];
        // d is zero when the three mapped points are collinear; no circle passes through them, so
        // a straight line is drawn instead.
        double d = 2 * (ax * (by - ey) + bx * (ey - ay) + ex * (ay - by));
        if (Math.abs(d) < TOLERANCE) {
            path.lineTo(x, y);
            return;
        }
        double a2 = ax * ax + ay * ay, b2 = bx * bx + by * by, e2 = ex * ex + ey * ey;
        // The circumcentre of the three mapped points; r is its distance to the start.
        double ux = (a2 * (by - ey) + b2 * (ey - ay) + e2 * (ay - by)) / d;
        double uy = (a2 * (ex - bx) + b2 * (ax - ex) + e2 * (bx - ax)) / d;
        double r = Math.hypot(ax - ux, ay - uy);
        double t0 = Math.atan2(ay - uy, ax - ux);
        double tc = norm(Math.atan2(by - uy, bx - ux) - t0);
        double te = norm(Math.atan2(ey - uy, ex - ux) - t0);
        // The direction is chosen so the arc passes the control point. Start at angle 0, control
        // at 90 degrees and end at 180 degrees give tc = pi/2 and te = pi, so the sweep is +pi. A
        // control point beyond the end turns it clockwise, te - 2 pi.
        double sweep = tc <= te ? te : te - 2 * Math.PI;
        // back to the shape frame: scale x by ratio, rotate by angle
        double[] m = {
            ux * ratio * cos - uy * sin, ux * ratio * sin + uy * cos,
            r * ratio * cos, r * ratio * sin,
            -r * sin, r * cos};
        // The arc starts at angle t0, which maps back onto the start point.
        path.arc(m, t0, sweep);
        // The last point is set to exactly (x, y), so rounding in the mapping leaves no gap that
        // would break the closure test.
        path.last = new double[]{x, y};
        List<double[]> cur = path.current;
        cur.set(cur.size() - 1, new double[]{x, y});
    }

    /**
     * Brings an angle into [0, 2 pi).
     */
    private static double norm(double a) {
        while (a < 0) {
            a += 2 * Math.PI;
        }
        while (a >= 2 * Math.PI) {
            a -= 2 * Math.PI;
        }
        return a;
    }

    /**
     * The numbers in the argument list of a formula such as POLYLINE(0, 0, 1, 2) or NURBS(...).
     */
    private static List<Double> formulaArgs(String formula) {
        List<Double> result = new ArrayList<>();
        if (formula == null) {
            return result;
        }
        // Takes the text between the first "(" and the last ")". Without both, the list is empty.
        int open = formula.indexOf('(');
        int close = formula.lastIndexOf(')');
        if (open < 0 || close < open) {
            return result;
        }
        for (String s : formula.substring(open + 1, close).split(",")) {
            try {
                result.add(Double.parseDouble(s.trim()));
            } catch (NumberFormatException e) {
                // A non-numeric argument becomes 0.0 rather than being dropped, so the positions
                // of later arguments stay fixed.
                result.add(0.0);
            }
        }
        return result;
    }

    /**
     * A point of a rational B-spline by de Boor's algorithm.
     */
    private static double[] deBoor(int degree, double[] knots, double[][] pts, double[] w, double t) {
        int n = pts.length;
        int k = degree;
        // Finds the knot span that holds t, between degree and n - 1.
        while (k < n - 1 && t >= knots[k + 1]) {
            k++;
        }
        double[][] d = new double[degree + 1][3];
        for (int j = 0; j <= degree; j++) {
            // Indices are clamped, so too few control points repeat an end point instead of
            // throwing.
            int i = Math.max(0, Math.min(n - 1, j + k - degree));
            // Points are blended in homogeneous form (x*w, y*w, w) and divided by the weight at
            // the end, which makes the curve rational.
            d[j] = new double[]{pts[i][0] * w[i], pts[i][1] * w[i], w[i]};
        }
        for (int r = 1; r <= degree; r++) {
            for (int j = degree; j >= r; j--) {
                int i = j + k - degree;
                // Knot indices are clamped too, and an empty knot interval gives alpha 0.
                double den = knots[Math.min(knots.length - 1, i + degree - r + 1)] - knots[Math.max(0, i)];
                double alpha = den == 0 ? 0 : (t - knots[Math.max(0, i)]) / den;
                for (int c = 0; c < 3; c++) {
                    d[j][c] = (1 - alpha) * d[j - 1][c] + alpha * d[j][c];
                }
            }
        }
        // A zero weight divides by 1.
        double ww = d[degree][2] == 0 ? 1 : d[degree][2];
        return new double[]{d[degree][0] / ww, d[degree][1] / ww};
    }

    private void nurbsTo(Path path, VsdxGeometryRow row, double width, double height) {
        List<Double> a = formulaArgs(row.FunctionE);
        double x = value(row.X);
        double y = value(row.Y);
        // Fewer than four arguments cannot describe the curve, so a straight line to the row's end
        // is drawn.
        if (a.size() < 4) {
            path.lineTo(x, y);
            return;
        }
        // Argument layout as read here: a0 the last knot, a1 the degree, a2 and a3 flags where 0
        // scales x by width and y by height, then four values per inner point: x, y, knot, weight.
        int degree = Math.max(1, a.get(1).intValue());
        double sx = a.get(2) == 0 ? width : 1;
        double sy = a.get(3) == 0 ? height : 1;
        // For example, 12 arguments give 2 inner points and 4 control points; with degree 3 that
        // needs 8 knots.
        int inner = (a.size() - 4) / 4;
        double[][] pts = new double[inner + 2][];
        double[] w = new double[inner + 2];
        double[] knots = new double[inner + 2 + degree + 1];
        pts[0] = path.last.clone();
        // D weights the start point and B the end point, with zero read as 1; C is the first knot
        // and A the knot of the end.
        w[0] = value(row.D) == 0 ? 1 : value(row.D);
        for (int i = 0; i < inner; i++) {
            pts[i + 1] = new double[]{a.get(4 + 4 * i) * sx, a.get(5 + 4 * i) * sy};
            w[i + 1] = a.get(7 + 4 * i);
        }
        pts[inner + 1] = new double[]{x, y};
        w[inner + 1] = value(row.B) == 0 ? 1 : value(row.B);
        // knots: one per control point, then the last knot until the vector is complete
        List<Double> k = new ArrayList<>();
        k.add(value(row.C));
        for (int i = 0; i < inner; i++) {
            k.add(a.get(6 + 4 * i));
        }
        k.add(value(row.A));
        // In the example above, C, two inner knots and A give 4 knots, and a0 fills the remaining
        // 4.
        while (k.size() < knots.length) {
            k.add(a.get(0));
        }
        for (int i = 0; i < knots.length; i++) {
            knots[i] = k.get(i);
        }
        // Samples run from knots[degree] to knots[length - degree - 1]: with 8 knots and degree 3
        // that is knots[3] to knots[4].
        double t0 = knots[degree];
        double t1 = knots[knots.length - degree - 1];
        // Eight samples per span, drawn as lines. The last sample is the row's own end point, so
        // the curve ends exactly where the row says.
        int steps = CURVE_STEPS * (inner + 1);
        for (int i = 1; i <= steps; i++) {
            double[] p = i == steps ? new double[]{x, y} : deBoor(degree, knots, pts, w, t0 + (t1 - t0) * i / steps);
            path.lineTo(p[0], p[1]);
        }
    }

    private Path evaluate() {
        Path path = new Path();
        // Absolute values, so a negative size still scales Rel coordinates positively.
        double width = Math.abs(value(owner == null ? null : owner.Width));
        double height = Math.abs(value(owner == null ? null : owner.Height));
        for (VsdxGeometryRow row : rows) {
            // Deleted rows and rows without a type are skipped, and unknown types fall to the
            // default and are ignored.
            if (row.isDel() || row.T == null) {
                continue;
            }
            double x = value(row.X);
            double y = value(row.Y);
            // Rel rows give X and Y as fractions: 0.5 with width 2 becomes 1.
            boolean rel = row.T.startsWith("Rel");
            if (rel) {
                x *= width;
                y *= height;
            }
            switch (row.T) {
                case "MoveTo":
                case "RelMoveTo":
                    path.moveTo(x, y);
                    break;
                case "LineTo":
                case "RelLineTo":
                // Spline rows are approximated by straight lines to their points.
                case "SplineStart":
                case "SplineKnot":
                    path.lineTo(x, y);
                    break;
                case "ArcTo": {
                    double[] p0 = path.last;
                    double dx = x - p0[0];
                    double dy = y - p0[1];
                    double len = Math.hypot(dx, dy);
                    // A is the bow, the offset of the arc's midpoint from the chord. Chord (0,0)
                    // to (2,0) with bow 1 gives the control point (1, -1), which becomes a
                    // circular arc through three points.
                    double bow = value(row.A);
                    if (Math.abs(bow) < TOLERANCE || len < TOLERANCE) {
                        path.lineTo(x, y);
                    } else {
                        double mx = (p0[0] + x) / 2 + bow * dy / len;
                        double my = (p0[1] + y) / 2 - bow * dx / len;
                        ellipticalArcTo(path, x, y, mx, my, 0, 1);
                    }
                    break;
                }
                case "EllipticalArcTo":
                    // A and B are a point on the arc, C the axis angle and D the axis ratio.
                    ellipticalArcTo(path, x, y, value(row.A), value(row.B), value(row.C), value(row.D));
                    break;
                case "RelEllipticalArcTo":
                    // Only the control point is scaled; the angle and the ratio are not relative.
                    ellipticalArcTo(path, x, y, value(row.A) * width, value(row.B) * height, value(row.C), value(row.D));
                    break;
                case "RelCubBezTo":
                    path.curveTo(value(row.A) * width, value(row.B) * height, value(row.C) * width,
                        value(row.D) * height, x, y);
                    break;
                case "RelQuadBezTo": {
                    double[] p0 = path.last;
                    double cx = value(row.A) * width;
                    double cy = value(row.B) * height;
                    // A quadratic raised to a cubic: each control point lies two thirds of the way
                    // from its end toward the quadratic control point.
                    path.curveTo(p0[0] + 2 * (cx - p0[0]) / 3, p0[1] + 2 * (cy - p0[1]) / 3,
                        x + 2 * (cx - x) / 3, y + 2 * (cy - y) / 3, x, y);
                    break;
                }
                case "PolylineTo": {
                    List<Double> a = formulaArgs(row.FunctionA);
                    // The first two arguments are flags where 0 scales by width or height; an
                    // absent flag means absolute. Point pairs start at index 2, an odd trailing
                    // value is ignored, and the row's X and Y end the line.
                    double sx = a.size() > 0 && a.get(0) == 0 ? width : 1;
                    double sy = a.size() > 1 && a.get(1) == 0 ? height : 1;
                    for (int i = 2; i + 1 < a.size(); i += 2) {
                        path.lineTo(a.get(i) * sx, a.get(i + 1) * sy);
                    }
                    path.lineTo(x, y);
                    break;
                }
                case "NURBSTo":
                    nurbsTo(path, row, width, height);
                    break;
                case "Ellipse": {
                    // A,B and C,D become vectors from the centre X,Y and serve as the images of
                    // unit x and unit y, so the path starts at A,B and makes one full turn.
                    double ax = value(row.A) - x;
                    double ay = value(row.B) - y;
                    double cx = value(row.C) - x;
                    double cy = value(row.D) - y;
                    path.moveTo(x + ax, y + ay);
                    path.arc(new double[]{x, y, ax, ay, cx, cy}, 0, 2 * Math.PI);
                    // The mark lets getClosed count the ellipse as closed. Clearing current makes
                    // the next drawing row open a new subpath instead of extending the ellipse.
                    path.ellipses.set(path.ellipses.size() - 1, true);
                    path.current = null;
                    break;
                }
                default:
                    break;
            }
        }
        return path;
    }

    /**
     * Counts the curved rows; -1 when the section has rows that are only approximated by lines
     * (NURBS, polylines, splines), which must then be drawn as plain polygons. A lone Ellipse
     * row counts none: it is drawn as an ellipse.
     */
    public int countBezier() {
        // Only a single live Ellipse row takes this path; an Ellipse among other rows is counted
        // below.
        if (isEllipse()) {
            return 0;
        }
        int count = 0;
        for (VsdxGeometryRow row : rows) {
            if (row.isDel() || row.T == null) {
                continue;
            }
            switch (row.T) {
                case "NURBSTo":
                case "PolylineTo":
                case "SplineStart":
                case "SplineKnot":
                    // Returns -1 at the first such row, even after curves have been counted.
                    return -1;
                case "ArcTo":
                    // An ArcTo whose bow is under TOLERANCE is drawn as a line by evaluate, so it
                    // is not counted here either.
                    if (Math.abs(value(row.A)) >= TOLERANCE) {
                        count++;
                    }
                    break;
                case "EllipticalArcTo":
                case "RelEllipticalArcTo":
                case "RelCubBezTo":
                case "RelQuadBezTo":
                case "Ellipse":
                    count++;
                    break;
                default:
                    break;
            }
        }
        return count;
    }

    public BaseGraphic.RealPoints getPoints(boolean local, boolean asBezier) {
        return getPoints(local, asBezier, false, false);
    }

    /**
     * The points of all subpaths: with asBezier a start point and three points per segment,
     * otherwise curves are broken into lines. Local points are in the shape's frame; the others
     * are placed in the parent by pin, angle and the given flips.
     */
    public BaseGraphic.RealPoints getPoints(boolean local, boolean asBezier, boolean flipX, boolean flipY) {
        BaseGraphic.RealPoints result = new BaseGraphic.RealPoints();
        Path path = evaluate();
        BaseGraphic.RealPoint pin = owner.getPin();
        BaseGraphic.RealPoint locPin = owner.getLocPin();
        double angle = owner.getAngle();
        double cos = Math.cos(angle);
        double sin = Math.sin(angle);
        for (int s = 0; s < path.subpaths.size(); s++) {
            List<double[]> sub = path.subpaths.get(s);
            List<Boolean> straight = path.straight.get(s);
            List<double[]> pts = new ArrayList<>();
            // Each subpath contributes its start plus either 3 points per segment, or 1 per
            // straight segment and CURVE_STEPS per curved segment, the same counts getMoveArr
            // uses.
            pts.add(sub.get(0));
            for (int seg = 0; seg < straight.size(); seg++) {
                double[] p0 = sub.get(3 * seg);
                double[] c1 = sub.get(3 * seg + 1);
                double[] c2 = sub.get(3 * seg + 2);
                double[] p1 = sub.get(3 * seg + 3);
                if (asBezier) {
                    pts.add(c1);
                    pts.add(c2);
                    pts.add(p1);
                } else if (straight.get(seg)) {
                    pts.add(p1);
                } else {
                    for (int i = 1; i <= CURVE_STEPS; i++) {
                        // Samples the cubic at t = 1/8 through 1 in Bernstein form; the point at t
                        // = 0 is already in the list.
                        double t = (double) i / CURVE_STEPS;
                        double u = 1 - t;
                        pts.add(new double[]{
                            u * u * u * p0[0] + 3 * u * u * t * c1[0] + 3 * u * t * t * c2[0] + t * t * t * p1[0],
                            u * u * u * p0[1] + 3 * u * u * t * c1[1] + 3 * u * t * t * c2[1] + t * t * t * p1[1]});
                    }
                }
            }
            for (double[] p : pts) {
                double x = p[0];
                double y = p[1];
                if (!local) {
                    // The flips mirror about the local pin first; the rotation by angle then
                    // places the point about the pin.
                    double dx = (flipX ? -1 : 1) * (x - locPin.X);
                    double dy = (flipY ? -1 : 1) * (y - locPin.Y);
                    x = pin.X + dx * cos - dy * sin;
                    y = pin.Y + dx * sin + dy * cos;
                }
                // Inches to millimetres with Y negated: (1, 2) becomes (25.4, -50.8).
                result.add(new BaseGraphic.RealPoint(25.4 * x, -25.4 * y));
            }
        }
        return result;
    }

    /**
     * Index of the first point of each subpath in the list getPoints gives.
     */
    public IntegerList getMoveArr(boolean asBezier) {
        IntegerList result = new IntegerList(2);
        Path path = evaluate();
        int index = 0;
        for (int s = 0; s < path.subpaths.size(); s++) {
            result.add(index);
            index++;
            for (boolean straight : path.straight.get(s)) {
                // For example, a subpath with a line and a curve, without asBezier, takes 1 + 1 +
                // 8 points, so the next subpath starts at index 10.
                index += asBezier ? 3 : straight ? 1 : CURVE_STEPS;
            }
        }
        return result;
    }

    /**
     * The number of subpaths when every one ends where it starts (an Ellipse row counts as
     * closed), else 0.
     */
    public int getClosed() {
        Path path = evaluate();
        for (int s = 0; s < path.subpaths.size(); s++) {
            List<double[]> sub = path.subpaths.get(s);
            double[] first = sub.get(0);
            double[] last = sub.get(sub.size() - 1);
            // Ellipse subpaths always count as closed. Any other subpath needs at least one point
            // beyond its start and an end within TOLERANCE of that start, or the result is 0.
            if (!path.ellipses.get(s) && (sub.size() < 2
                || Math.abs(first[0] - last[0]) > TOLERANCE || Math.abs(first[1] - last[1]) > TOLERANCE)) {
                return 0;
            }
        }
        return path.subpaths.size();
    }

    public boolean isEllipse() {
        int count = 0;
        boolean ellipse = false;
        for (VsdxGeometryRow row : rows) {
            if (!row.isDel() && row.T != null) {
                count++;
                // ellipse follows the last live row, and count must be exactly 1.
                ellipse = "Ellipse".equals(row.T);
            }
        }
        return count == 1 && ellipse;
    }

    /**
     * True for one closed path of four straight, axis-parallel sides that is the shape's box.
     */
    public boolean isRect() {
        Path path = evaluate();
        // Needs one subpath of four segments, all straight, and closure; getClosed evaluates the
        // rows a second time.
        if (path.subpaths.size() != 1 || path.straight.get(0).size() != 4 || path.straight.get(0).contains(false)
            || getClosed() == 0) {
            return false;
        }
        double w = Math.abs(value(owner.Width));
        double h = Math.abs(value(owner.Height));
        List<double[]> sub = path.subpaths.get(0);
        for (int i = 0; i < 4; i++) {
            // Each segment's start must be a corner of the box 0..w by 0..h, and each side must
            // keep x or y fixed. The fourth side ends at the first corner because the path is
            // closed. createBorderGeometry at (0,0) with the owner's size passes.
            double[] p = sub.get(3 * i);
            double[] q = sub.get(3 * i + 3);
            boolean corner = (Math.abs(p[0]) < TOLERANCE || Math.abs(p[0] - w) < TOLERANCE)
                && (Math.abs(p[1]) < TOLERANCE || Math.abs(p[1] - h) < TOLERANCE);
            boolean parallel = Math.abs(p[0] - q[0]) < TOLERANCE || Math.abs(p[1] - q[1]) < TOLERANCE;
            if (!corner || !parallel) {
                return false;
            }
        }
        // A box with zero width or height is rejected even when the points match.
        return w > TOLERANCE && h > TOLERANCE;
    }
}

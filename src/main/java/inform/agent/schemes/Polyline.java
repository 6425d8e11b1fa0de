/*
 * Keeps a line's vertices in Points and lets the base shape's vertex, bounds, origin and
 * glue-point code work on them. Points are written as one raw pair record each, in order. While
 * parsing they collect in readPoints, and afterParse turns them into the Points array, so Points
 * is replaced only when afterParse runs after at least one point record.
 */
package inform.agent.schemes;

import inform.adt.taggedio.TaggedReader;
import inform.adt.taggedio.TaggedWriter;

import java.io.IOException;
import java.util.ArrayList;

/**
 * An open line through Points (own coordinates).
 */
public class Polyline extends BaseShape {

    static final int TAG_POINT = 40;
    static final int TAG_CONNECTOR_VIEW = 41;
    static final int TAG_START_ARROW_TYPE = 42;
    static final int TAG_END_ARROW_TYPE = 43;
    static final int TAG_START_ARROW_SIZE = 44;
    static final int TAG_END_ARROW_SIZE = 45;

    public RealPoint[] Points = new RealPoint[0];
    /** 0 plain line; for connectors 1 straight, 2 routed, 3 repaired */
    public int ConnectorView = 0;
    public int StartVisArrowType = 0;
    public int EndVisArrowType = 0;
    public double StartVisArrowSize = 0d;
    public double EndVisArrowSize = 0d;

    @Override
    public int shapeType() {
        return 210;
    }

    /**
     * Appends a glue point that sits on vertex vertIdx and moves with it.
     */
    public void addGluePointToVertex(double x, double y, int vertIdx) {
        // Relies on addGluePoint appending to the end of GluePoints, so the last entry is the new
        // one; flagged to move with the object, it then follows setVertex.
        addGluePoint(x, y);
        GluePoint gp = GluePoints.get(GluePoints.size() - 1);
        gp.vertIdx = vertIdx;
        gp.flags = GluePoint.gpfMoveWithObject;
    }

    @Override
    protected int getVerticesCount() {
        return Points.length;
    }

    @Override
    protected double getVertexX(int index) {
        // An index outside Points gives 0 rather than throwing.
        return index >= 0 && index < Points.length ? Points[index].X : 0d;
    }

    @Override
    protected double getVertexY(int index) {
        return index >= 0 && index < Points.length ? Points[index].Y : 0d;
    }

    /**
     * Moves the vertex and the glue points that sit on it.
     */
    @Override
    protected void setVertex(int index, double x, double y) {
        // Out-of-range indexes are ignored. The point is replaced with a new object, and every
        // glue point bound to this index is moved to the same spot.
        if (index < 0 || index >= Points.length)
            return;
        Points[index] = new RealPoint(x, y);
        if (GluePoints != null) {
            for (GluePoint gp : GluePoints) {
                if (gp.vertIdx == index) {
                    gp.ptX = x;
                    gp.ptY = y;
                }
            }
        }
    }

    @Override
    protected RealRect getLocalRect() {
        // Points are flattened to x0, y0, x1, y1 and so on for getMinMaxPts.
        double[] pts = new double[Points.length * 2];
        for (int i = 0; i < Points.length; i++) {
            pts[i * 2] = Points[i].X;
            pts[i * 2 + 1] = Points[i].Y;
        }
        return SchemeUtils.getMinMaxPts(pts);
    }

    @Override
    public void calcOrgAndAdjust(RealPoint p, boolean adjust) {
        // Does nothing unless adjust is set and there are points.
        if (!adjust || Points.length == 0)
            return;
        double dx;
        double dy;
        // NO_POINT is compared by reference and asks for the centre of the points' bounds: points
        // (0, 0) and (10, 4) give dx 5 and dy 2.
        if (p == NO_POINT) {
            RealRect r = getLocalRect();
            dx = (r.Left + r.Right) / 2;
            dy = (r.Top + r.Bottom) / 2;
        } else {
            dx = p.X;
            dy = p.Y;
        }
        shiftOrigin(dx, dy);
        // Points lose the same dx and dy that shiftOrigin is given, so in the example they become
        // (-5, -2) and (5, 2).
        for (RealPoint pt : Points) {
            pt.X -= dx;
            pt.Y -= dy;
        }
    }

    @Override
    protected void writeExtraTagged(TaggedWriter w) throws IOException {
        super.writeExtraTagged(w);
        for (RealPoint pt : Points)
            w.putRaw(TAG_POINT, pair(pt.X, pt.Y));
        if (ConnectorView != 0)
            w.putInt32(TAG_CONNECTOR_VIEW, ConnectorView);
        if (StartVisArrowType != 0)
            w.putInt32(TAG_START_ARROW_TYPE, StartVisArrowType);
        if (EndVisArrowType != 0)
            w.putInt32(TAG_END_ARROW_TYPE, EndVisArrowType);
        if (StartVisArrowSize != 0d)
            w.putDouble(TAG_START_ARROW_SIZE, StartVisArrowSize);
        if (EndVisArrowSize != 0d)
            w.putDouble(TAG_END_ARROW_SIZE, EndVisArrowSize);
    }

    private ArrayList<RealPoint> readPoints;

    @Override
    protected void readExtraTagged(SchemeParser parser, TaggedReader r, int tag) throws IOException {
        switch (tag) {
            case TAG_POINT:
                if (readPoints == null)
                    readPoints = new ArrayList<>();
                readPoints.add(readPair(r.getRaw()));
                break;
            case TAG_CONNECTOR_VIEW:
                ConnectorView = r.getInt();
                break;
            case TAG_START_ARROW_TYPE:
                StartVisArrowType = r.getInt();
                break;
            case TAG_END_ARROW_TYPE:
                EndVisArrowType = r.getInt();
                break;
            case TAG_START_ARROW_SIZE:
                StartVisArrowSize = r.getDouble();
                break;
            case TAG_END_ARROW_SIZE:
                EndVisArrowSize = r.getDouble();
                break;
            default:
                super.readExtraTagged(parser, r, tag);
                break;
        }
    }

    @Override
    protected void afterParse() {
        super.afterParse();
        if (readPoints != null) {
            Points = readPoints.toArray(new RealPoint[0]);
            // Cleared so a later parse starts from an empty list rather than adding to these
            // points.
            readPoints = null;
        }
    }
}

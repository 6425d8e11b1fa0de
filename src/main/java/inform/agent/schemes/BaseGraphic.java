/*
 * Base of scheme graphics: holds the state every object shares and turns it to and from a tagged
 * byte stream. writeTaggedData leads to writeTaggedDataAsShape, which writes the common tags and
 * nested streams, then calls writeBounds and writeExtraTagged for subclass data. parse accepts
 * tags in any order, hands unknown ones to readExtraTagged and ends with afterParse. getMinMaxRect
 * feeds the vertex and local-box hooks through SchemeEngine.GenTransform to get bounds in the
 * parent. assign copies public fields by reflection and gives the copy its own TransformProps.
 */
package inform.agent.schemes;

import inform.adt.LittleEndian;
import inform.adt.taggedio.ByteArrayOutputStream;
import inform.adt.taggedio.TaggedReader;
import inform.adt.taggedio.TaggedReaderException;
import inform.adt.taggedio.TaggedWriter;
import inform.agent.schemes.effects.Glow;
import inform.agent.schemes.effects.Reflection;
import inform.agent.schemes.effects.Shadow;
import inform.agent.schemes.effects.SoftEdges;

import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;

/**
 * A graphic object of a scheme. Coordinates are millimetres with the y axis pointing down. An
 * object maps its own coordinates into its parent's (the page or a block) by
 * SchemeEngine.GenTransform: origin, rotation by TransProps.Angle degrees about the origin, scale,
 * then the centre shift.
 * <p>
 * The params of an object are a tagged stream: the common tags below, then the tags of its class
 * (writeExtraTagged / readExtraTagged).
 */
public abstract class BaseGraphic {

    public static final double FloatTolerance = 1e-6;
    /** passed to calcOrgAndAdjust when the origin goes to the centre of the bounds */
    public static final RealPoint NO_POINT = new RealPoint(Double.NaN, Double.NaN);

    /* Common tags */
    static final int TAG_ID = 1;
    /**
     * Subclass tags, such as AttributeDef's 80 and 81, must not reuse these numbers: parse handles
     * these first and passes only the rest to readExtraTagged.
     */
    static final int TAG_LAYER = 2;
    static final int TAG_ORG_X = 3;
    static final int TAG_ORG_Y = 4;
    static final int TAG_HIDDEN = 6;
    static final int TAG_CONTAINER = 7;
    static final int TAG_CATEGORIES = 8;
    static final int TAG_CAPTION = 9;
    static final int TAG_ROUND_SIZE = 10;
    static final int TAG_TRANSFORM = 11;
    static final int TAG_LEFT = 12;
    static final int TAG_TOP = 13;
    static final int TAG_RIGHT = 14;
    static final int TAG_BOTTOM = 15;
    static final int TAG_GLUE_POINT = 16;
    static final int TAG_DYNAMIC_GLUE_POINT = 17;
    static final int TAG_EMBEDDED_TEXT = 18;
    static final int TAG_NOTES = 19;
    static final int TAG_REFLECTION = 20;
    static final int TAG_GLOW = 21;
    static final int TAG_SOFT_EDGES = 22;
    static final int TAG_SHADOW = 23;

    /**
     * ID, OrgX and OrgY are always written; LayerID and ContainerID only when non-zero, so zero
     * comes back from the field default.
     */
    public double ID = 0d;
    public double OrgX = 0d;
    public double OrgY = 0d;
    public double LayerID = 0d;
    /**
     * Null writes no tag 11; reading tag 11 makes a new TransformProps.
     */
    public TransformProps TransProps = null;
    /**
     * Stays null until the first point is added or read, so callers must test for null.
     */
    public List<GluePoint> GluePoints = null;
    /** glue point of the whole outline: a connector glued to it may touch the shape anywhere */
    public GluePoint DynamicGluePoint = null;
    public boolean Hidden = false;
    public double ContainerID = 0d;
    public String Categories = null;
    /**
     * Only Caption from StringProps goes into the common stream; reading tag 9 replaces
     * StringProps with a new TextProps that holds just the caption.
     */
    public TextProps StringProps = null;
    /** corner rounding in mm */
    public double AngleRoundSize = 0d;
    public EmbeddedText EmbeddedText = null;
    public Reflection ReflectionEffect = null;
    public Glow GlowEffect = null;
    public SoftEdges SoftEdgesEffect = null;
    public Shadow ShadowEffect = null;
    /** bounds as stored; a block keeps its MinPt/MaxPt here, a table cell its rectangle in the table */
    public double Left = 0d;
    public double Top = 0d;
    public double Right = 0d;
    public double Bottom = 0d;
    /**
     * parse sets this on embedded text so it points back to its owner.
     */
    public BaseGraphic ParentGB = null;
    public SchemePageNotes Notes = null;

    /**
     * engine is not part of the stream. Set it before parse so embedded text receives it; assign
     * hands it on to the copy.
     */
    protected SchemeEngine engine = null;

    public static class RealPoint {
        public double X;
        public double Y;

        public RealPoint() {
        }

        public RealPoint(double x, double y) {
            X = x;
            Y = y;
        }

        public RealPoint(RealPoint p) {
            X = p.X;
            Y = p.Y;
        }
    }

    /**
     * getPoints returns copies, so changing the array leaves the list's points as they were.
     */
    public static class RealPoints extends ArrayList<RealPoint> {
        public RealPoint[] getPoints() {
            RealPoint[] result = new RealPoint[size()];
            for (int i = 0; i < result.length; i++) {
                result[i] = new RealPoint(get(i));
            }
            return result;
        }
    }

    /**
     * All sides start at zero; the default getLocalRect returns this empty box at the origin.
     */
    public static class RealRect {
        public double Left;
        public double Top;
        public double Right;
        public double Bottom;

        public RealRect() {
        }
    }

    /**
     * A point where connectors glue, in the object's coordinates. Two glued points share a
     * joinId (0: not glued).
     */
    public static class GluePoint {
        /**
         * Bits of flags; the whole byte is written under tag 2 of a glue point, and only when
         * non-zero.
         */
        public static final byte gpfMoveWithObject = 0x01;
        public static final byte gpfMoveWithGluedObject = 0x04;

        public double ptX;
        public double ptY;
        public byte flags = 0;
        public double joinId = 0d;
        /** the vertex the point sits on, or -1 */
        public int vertIdx = -1;
        /**
         * -1 means unset, as for vertIdx; tags 4 and 5 are written only for other values.
         */
        public int contactNumber = -1;

        public GluePoint() {
        }

        public GluePoint(double x, double y) {
            ptX = x;
            ptY = y;
        }
    }

    /**
     * Seeds for a running min/max: max starts at the lowest finite double and min at the highest,
     * so the first value compared replaces each of them.
     */
    public static double initMaxX() {
        return -Double.MAX_VALUE;
    }

    public static double initMaxY() {
        return -Double.MAX_VALUE;
    }

    public static double initMinX() {
        return Double.MAX_VALUE;
    }

    public static double initMinY() {
        return Double.MAX_VALUE;
    }

    /**
     * Each subclass returns its own shape type number.
     */
    public abstract int shapeType();

    public void setEngine(SchemeEngine engine) {
        this.engine = engine;
    }

    public SchemeEngine getEngine() {
        return engine;
    }

    public void setBgNotes(SchemePageNotes notes) {
        Notes = notes;
    }

    public boolean emText() {
        return EmbeddedText != null;
    }

    /* Vertices, in the object's own coordinates */

    protected int getVerticesCount() {
        // The default of no vertices makes getMinMaxRect use getLocalRect instead; a shape with
        // points overrides all four vertex methods together.
        return 0;
    }

    protected double getVertexX(int index) {
        return 0d;
    }

    protected double getVertexY(int index) {
        return 0d;
    }

    /**
     * Does nothing by default, so setting a vertex on a shape without vertices has no effect.
     */
    protected void setVertex(int index, double x, double y) {
    }

    /**
     * The box the object covers in its own coordinates; used when it has no vertices.
     */
    protected RealRect getLocalRect() {
        return new RealRect();
    }

    /**
     * Bounds in the parent's coordinates: the vertices (or the corners of the own box) through
     * the object's transform.
     */
    public RealRect getMinMaxRect() {
        int count = getVerticesCount();
        double[] pts;
        if (count > 0) {
            // Points are packed as x0, y0, x1, y1, and so on, in one array, the layout MulPointsTM
            // takes.
            pts = new double[count * 2];
            for (int i = 0; i < count; i++) {
                pts[i * 2] = getVertexX(i);
                pts[i * 2 + 1] = getVertexY(i);
            }
        } else {
            RealRect r = getLocalRect();
            // All four corners are used, not just two, so a rotated box is still covered; for
            // example, a 10 by 4 box turned 90 degrees gives bounds 4 wide and 10 high.
            pts = new double[] {r.Left, r.Top, r.Right, r.Top, r.Right, r.Bottom, r.Left, r.Bottom};
        }
        return SchemeUtils.getMinMaxPts(SchemeEngine.MulPointsTM(SchemeEngine.GenTransform(this), pts));
    }

    /**
     * Moves the origin to p (in own coordinates), or to the centre of the bounds for NO_POINT,
     * keeping the object where it is. With adjust false only the bounds are computed.
     */
    public void calcOrgAndAdjust(RealPoint p, boolean adjust) {
    }

    /**
     * Moves the origin by (dx, dy) of own coordinates; the caller shifts the content back.
     */
    void shiftOrigin(double dx, double dy) {
        // deltaTransform applies rotation and scale but not translation, turning (dx, dy) in own
        // units into the origin's move in parent units; with angle 90 and scale 1, a shift of (1,
        // 0) moves the origin one unit along the parent's y axis.
        double[] d = {dx, dy};
        SchemeEngine.GenTransform(this).deltaTransform(d, 0, d, 0, 1);
        OrgX += d[0];
        OrgY += d[1];
        // Glue points are in own coordinates, so they move by the opposite amount to stay where
        // they were in the parent.
        if (GluePoints != null) {
            for (GluePoint gp : GluePoints) {
                gp.ptX -= dx;
                gp.ptY -= dy;
            }
        }
    }

    /* Glue points */

    public void addGluePoint(double x, double y) {
        // Points are appended without any check for an existing point at the same place.
        if (GluePoints == null)
            GluePoints = new ArrayList<>();
        GluePoints.add(new GluePoint(x, y));
    }

    /**
     * @return the glue point at (x, y) within FloatTolerance, or null
     */
    public GluePoint getGluePoint(double x, double y) {
        // When several points lie within the tolerance, the first in list order wins.
        if (GluePoints != null) {
            for (GluePoint gp : GluePoints) {
                if (SchemeUtils.isEqual(gp.ptX, x) && SchemeUtils.isEqual(gp.ptY, y))
                    return gp;
            }
        }
        return null;
    }

    /**
     * A second call keeps the existing point and its joinId.
     */
    public void addDynamicGluePoint() {
        if (DynamicGluePoint == null)
            DynamicGluePoint = new GluePoint();
    }

    /**
     * Copies the public fields that this object and dest share (dest is of this class or of a
     * class beside it under a common ancestor).
     */
    public void assign(BaseGraphic dest) throws IllegalAccessException, InstantiationException {
        // Walks from the runtime class up to Object and copies a level's fields only when dest is
        // an instance of that level. For a dest of a sibling class, this class's own level is
        // skipped and copying starts at their common ancestor.
        for (Class<?> c = getClass(); c != Object.class; c = c.getSuperclass()) {
            if (!c.isInstance(dest))
                continue;
            for (Field f : c.getDeclaredFields()) {
                int m = f.getModifiers();
                // Only public, non-static, non-final fields are copied, and reference fields are
                // copied as references. dest therefore shares objects such as GluePoints,
                // EmbeddedText and the effects with this object.
                if (Modifier.isPublic(m) && !Modifier.isStatic(m) && !Modifier.isFinal(m))
                    f.set(dest, f.get(this));
            }
        }
        // engine is protected, so the loop above skips it and it is set here.
        dest.engine = engine;
        // The loop put the shared TransformProps reference into dest; a fresh copy replaces it so
        // moving the copy does not move this object. When TransProps is null, dest keeps the
        // copied null.
        if (TransProps != null) {
            dest.TransProps = new TransformProps();
            dest.TransProps.CenterX = TransProps.CenterX;
            dest.TransProps.CenterY = TransProps.CenterY;
            dest.TransProps.ScaleX = TransProps.ScaleX;
            dest.TransProps.ScaleY = TransProps.ScaleY;
            dest.TransProps.Angle = TransProps.Angle;
        }
    }

    /* Saving */

    public byte[] asBinary() throws IOException {
        // A full save, not for the clipboard, so join ids are kept; the flush makes sure all
        // written tags reach the byte stream before it is read.
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        TaggedWriter w = new TaggedWriter(out);
        writeTaggedData(w, false, false);
        w.flush();
        return out.toByteArray();
    }

    /**
     * @param clipboard a copy for the clipboard: glue links (joinId) are left out
     */
    public void writeTaggedData(TaggedWriter writer, boolean clipboard, boolean simult) throws IOException {
        // The overridable entry point; the default writes the shape form.
        writeTaggedDataAsShape(writer, clipboard, simult);
    }

    /**
     * The common tags, then those of the class.
     */
    void writeTaggedDataAsShape(TaggedWriter w, boolean clipboard, boolean simult) throws IOException {
        w.putDouble(TAG_ID, ID);
        if (LayerID != 0d)
            w.putDouble(TAG_LAYER, LayerID);
        w.putDouble(TAG_ORG_X, OrgX);
        w.putDouble(TAG_ORG_Y, OrgY);
        if (Hidden)
            w.putEmpty(TAG_HIDDEN);
        if (ContainerID != 0d)
            w.putDouble(TAG_CONTAINER, ContainerID);
        if (Categories != null)
            w.putString(TAG_CATEGORIES, Categories);
        // StringProps may exist without a caption, and then no tag 9 is written.
        if (StringProps != null && StringProps.Caption != null)
            w.putString(TAG_CAPTION, StringProps.Caption);
        if (AngleRoundSize != 0d)
            w.putDouble(TAG_ROUND_SIZE, AngleRoundSize);
        if (TransProps != null) {
            // The transform is a nested stream whose tags 1 to 5 are centre x, centre y, scale x,
            // scale y and angle, the same numbers readTransform reads.
            ByteArrayOutputStream s = new ByteArrayOutputStream();
            TaggedWriter t = new TaggedWriter(s);
            t.putDouble(1, TransProps.CenterX);
            t.putDouble(2, TransProps.CenterY);
            t.putDouble(3, TransProps.ScaleX);
            t.putDouble(4, TransProps.ScaleY);
            t.putDouble(5, TransProps.Angle);
            w.putRaw(TAG_TRANSFORM, s);
        }
        writeBounds(w);
        if (GluePoints != null) {
            // Each glue point is a separate tag 16 in list order, and parse appends them back in
            // that order.
            for (GluePoint gp : GluePoints)
                writeGluePoint(w, TAG_GLUE_POINT, gp, clipboard);
        }
        if (DynamicGluePoint != null)
            writeGluePoint(w, TAG_DYNAMIC_GLUE_POINT, DynamicGluePoint, clipboard);
        if (EmbeddedText != null) {
            ByteArrayOutputStream s = new ByteArrayOutputStream();
            EmbeddedText.writeTaggedData(new TaggedWriter(s), clipboard, simult);
            w.putRaw(TAG_EMBEDDED_TEXT, s);
        }
        // Notes are stored as their own binary form and read back by SchemePageNotes.parse.
        if (Notes != null)
            w.putRaw(TAG_NOTES, Notes.asBinary());
        writeEffects(w);
        // Subclass tags come last, after the effects.
        writeExtraTagged(w);
    }

    /**
     * Left/Top/Right/Bottom are layout values of most objects and are not stored; a block stores
     * its bounds under these tags.
     */
    void writeBounds(TaggedWriter w) throws IOException {
    }

    /**
     * The position is one 16-byte value from pair; the other fields are left out at their defaults
     * (flags 0, joinId 0, indexes -1), so a default point reads back unchanged.
     */
    private static void writeGluePoint(TaggedWriter w, int tag, GluePoint gp, boolean clipboard) throws IOException {
        ByteArrayOutputStream s = new ByteArrayOutputStream();
        TaggedWriter t = new TaggedWriter(s);
        t.putRaw(1, pair(gp.ptX, gp.ptY));
        if (gp.flags != 0)
            t.putInt08(2, gp.flags);
        // On the clipboard the joinId is dropped, so a pasted copy starts unglued.
        if (gp.joinId != 0d && !clipboard)
            t.putDouble(3, gp.joinId);
        if (gp.vertIdx != -1)
            t.putInt32(4, gp.vertIdx);
        if (gp.contactNumber != -1)
            t.putInt32(5, gp.contactNumber);
        w.putRaw(tag, s);
    }

    private void writeEffects(TaggedWriter w) throws IOException {
        // An effect is written only when present and active: hasEffect is true, or the shadow type
        // is not NONE.
        if (ReflectionEffect != null && ReflectionEffect.hasEffect()) {
            ByteArrayOutputStream s = new ByteArrayOutputStream();
            TaggedWriter t = new TaggedWriter(s);
            t.putInt32(1, ReflectionEffect.transparency);
            t.putInt32(2, ReflectionEffect.size);
            t.putDouble(3, ReflectionEffect.blur);
            t.putDouble(4, ReflectionEffect.distance);
            w.putRaw(TAG_REFLECTION, s);
        }
        if (GlowEffect != null && GlowEffect.hasEffect()) {
            ByteArrayOutputStream s = new ByteArrayOutputStream();
            TaggedWriter t = new TaggedWriter(s);
            SchemeUtils.writeColor(t, 1, GlowEffect.color);
            t.putDouble(2, GlowEffect.size);
            t.putInt32(3, GlowEffect.transparency);
            w.putRaw(TAG_GLOW, s);
        }
        // Soft edges need only a size, so they are a bare double rather than a nested stream.
        if (SoftEdgesEffect != null && SoftEdgesEffect.hasEffect())
            w.putDouble(TAG_SOFT_EDGES, SoftEdgesEffect.size);
        if (ShadowEffect != null && ShadowEffect.type != Shadow.NONE) {
            Shadow sh = ShadowEffect;
            ByteArrayOutputStream s = new ByteArrayOutputStream();
            TaggedWriter t = new TaggedWriter(s);
            t.putInt32(1, sh.type);
            SchemeUtils.writeColor(t, 2, sh.color);
            t.putInt32(3, sh.transparency);
            t.putInt32(4, sh.scale);
            t.putDouble(5, sh.blur);
            t.putDouble(6, sh.direction);
            t.putDouble(7, sh.distance);
            t.putDouble(8, sh.obliqueAngle);
            w.putRaw(TAG_SHADOW, s);
        }
    }

    /**
     * The tags of the class; called at the end of the common tags.
     */
    protected void writeExtraTagged(TaggedWriter writer) throws IOException {
    }

    /* Parsing */

    /**
     * Reads the params stream: the common tags here, the others through readExtraTagged; then
     * afterParse.
     */
    protected void parse(SchemeParser parser, TaggedReader reader) throws IOException, TaggedReaderException {
        // Reads until getNextTag returns 0. Tags may come in any order, and a repeated tag
        // overwrites the earlier value, except glue points, which accumulate.
        while (reader.getNextTag() != 0) {
            int tag = reader.getCurrentTag();
            switch (tag) {
                case TAG_ID:
                    ID = reader.getDouble();
                    break;
                case TAG_LAYER:
                    LayerID = reader.getDouble();
                    break;
                case TAG_ORG_X:
                    OrgX = reader.getDouble();
                    break;
                case TAG_ORG_Y:
                    OrgY = reader.getDouble();
                    break;
                case TAG_HIDDEN:
                    // Hidden is an empty tag: its presence alone sets true.
                    Hidden = true;
                    break;
                case TAG_CONTAINER:
                    ContainerID = reader.getDouble();
                    break;
                case TAG_CATEGORIES:
                    Categories = reader.getString();
                    break;
                case TAG_CAPTION:
                    // A new TextProps each time, so anything StringProps held before parsing is
                    // replaced.
                    StringProps = new TextProps();
                    StringProps.Caption = reader.getString();
                    break;
                case TAG_ROUND_SIZE:
                    AngleRoundSize = reader.getDouble();
                    break;
                case TAG_TRANSFORM:
                    // Nested streams get their own reader, so their inner tag numbers do not clash
                    // with the outer ones.
                    TransProps = readTransform(reader.getStreamReader());
                    break;
                // Bounds are read for every class, though only classes that override writeBounds
                // store them.
                case TAG_LEFT:
                    Left = reader.getDouble();
                    break;
                case TAG_TOP:
                    Top = reader.getDouble();
                    break;
                case TAG_RIGHT:
                    Right = reader.getDouble();
                    break;
                case TAG_BOTTOM:
                    Bottom = reader.getDouble();
                    break;
                case TAG_GLUE_POINT:
                    if (GluePoints == null)
                        GluePoints = new ArrayList<>();
                    GluePoints.add(readGluePoint(reader.getStreamReader()));
                    break;
                case TAG_DYNAMIC_GLUE_POINT:
                    DynamicGluePoint = readGluePoint(reader.getStreamReader());
                    break;
                case TAG_EMBEDDED_TEXT:
                    EmbeddedText = new EmbeddedText();
                    // The text receives the engine before its own parse, so this object's engine
                    // must already be set; ParentGB is linked afterwards.
                    EmbeddedText.setEngine(engine);
                    EmbeddedText.parse(parser, reader.getStreamReader());
                    EmbeddedText.ParentGB = this;
                    break;
                case TAG_NOTES:
                    Notes = SchemePageNotes.parse(reader.getRaw());
                    break;
                case TAG_REFLECTION:
                case TAG_GLOW:
                case TAG_SOFT_EDGES:
                case TAG_SHADOW:
                    readEffect(tag, reader);
                    break;
                default:
                    // Any tag the common part does not know goes to the class hook.
                    readExtraTagged(parser, reader, tag);
                    break;
            }
        }
        // Runs once after the whole stream, so it can rely on every tag having been read.
        afterParse();
    }

    private static TransformProps readTransform(TaggedReader r) throws TaggedReaderException {
        TransformProps p = new TransformProps();
        // Unknown inner tags are ignored; tags that are absent leave TransformProps' defaults.
        while (r.next()) {
            switch (r.getCurrentTag()) {
                case 1:
                    p.CenterX = r.getDouble();
                    break;
                case 2:
                    p.CenterY = r.getDouble();
                    break;
                case 3:
                    p.ScaleX = r.getDouble();
                    break;
                case 4:
                    p.ScaleY = r.getDouble();
                    break;
                case 5:
                    p.Angle = r.getDouble();
                    break;
                default:
                    break;
            }
        }
        return p;
    }

    private static GluePoint readGluePoint(TaggedReader r) throws TaggedReaderException {
        GluePoint gp = new GluePoint();
        while (r.next()) {
            switch (r.getCurrentTag()) {
                case 1:
                    // x is in bytes 0 to 7 and y in bytes 8 to 15, as pair writes them.
                    byte[] b = r.getRaw();
                    gp.ptX = LittleEndian.getDouble(b, 0);
                    gp.ptY = LittleEndian.getDouble(b, 8);
                    break;
                case 2:
                    gp.flags = r.getByte();
                    break;
                case 3:
                    gp.joinId = r.getDouble();
                    break;
                case 4:
                    gp.vertIdx = r.getInt();
                    break;
                case 5:
                    gp.contactNumber = r.getInt();
                    break;
                default:
                    break;
            }
        }
        return gp;
    }

    private void readEffect(int tag, TaggedReader reader) throws TaggedReaderException {
        // Soft edges are a bare double at this level; the other three are nested streams.
        if (tag == TAG_SOFT_EDGES) {
            SoftEdgesEffect = new SoftEdges(reader.getDouble());
            return;
        }
        TaggedReader r = reader.getStreamReader();
        if (tag == TAG_REFLECTION) {
            int transparency = r.getInt(1);
            int size = r.getInt(2);
            ReflectionEffect = new Reflection(transparency, size, r.getDouble(3), r.getDouble(4));
        } else if (tag == TAG_GLOW) {
            // The glow colour is optional tag 1. When the next tag is not 1, or parseColor yields
            // null, tagback steps back one tag so the following reads still see it.
            java.awt.Color color = r.getNextTag() == 1 ? SchemeParser.parseColor(r.getInt()) : null;
            if (color == null)
                r.tagback();
            double size = r.getDouble(2);
            GlowEffect = new Glow(color, size, r.getInt(3));
        } else {
            int type = r.getInt(1);
            // The shadow colour is read the same way, as optional tag 2 after the type.
            java.awt.Color color = r.getNextTag() == 2 ? SchemeParser.parseColor(r.getInt()) : null;
            if (color == null)
                r.tagback();
            int transparency = r.getInt(3);
            int scale = r.getInt(4);
            ShadowEffect = Shadow.create(type, color, transparency, scale, r.getDouble(5), r.getDouble(6),
                    r.getDouble(7), r.getDouble(8));
        }
    }

    /**
     * A tag that the common part does not know; the class reads its own, others are passed over.
     */
    protected void readExtraTagged(SchemeParser parser, TaggedReader reader, int tag) throws IOException {
    }

    /**
     * Runs when all tags are read.
     */
    protected void afterParse() {
    }

    static byte[] pair(double x, double y) {
        // 16 bytes, x then y as little-endian doubles, which readPair and readGluePoint read back
        // at offsets 0 and 8.
        return ByteBuffer.allocate(16).order(ByteOrder.LITTLE_ENDIAN).putDouble(x).putDouble(y).array();
    }

    static RealPoint readPair(byte[] b) {
        return new RealPoint(LittleEndian.getDouble(b, 0), LittleEndian.getDouble(b, 8));
    }
}

/*
 * Gives a box-shaped graphic its pen, brush, transparency and size settings, and the tagged fields
 * that carry them. The four vertices and the local rectangle both come from SideX and SideY, so
 * the box always sits centred on the shape's origin. writeExtraTagged lets the superclass write
 * its tags first, then adds only the fields that differ from their initial values. readExtraTagged
 * handles the tags declared here and passes any other tag up to the superclass, and subclasses
 * chain the same way.
 */
package inform.agent.schemes;

import inform.adt.taggedio.TaggedReader;
import inform.adt.taggedio.TaggedWriter;

import java.awt.Color;
import java.io.IOException;

/**
 * A shape with pen and brush. Unset values (null colours, -1 patterns and width) come from the
 * layer. SideX/SideY are the size of the shape's box, centred on its own origin.
 */
public abstract class BaseShape extends BaseGraphic {

    /* Tags, shared with Table and PhxLayer */
    static final int TAG_BCOLOR = 30;
    static final int TAG_PCOLOR = 31;
    static final int TAG_BKCOLOR = 32;
    static final int TAG_PEN_PATTERN = 33;
    static final int TAG_BRUSH_PATTERN = 34;
    static final int TAG_LINE_WIDTH = 35;
    static final int TAG_LINE_CAP = 36;
    static final int TAG_SIDE_X = 37;
    static final int TAG_SIDE_Y = 38;
    /**
     * The two transparency tags sit apart from the 30..38 run. Every tag number here is what the
     * writer emits and what the reader switches on, so changing one breaks the match between
     * writer and reader.
     */
    static final int TAG_TRANSPARENT = 145;
    static final int TAG_TRANSPARENT_BORDER = 146;

    /** -1 unset, 0 solid, 1-4 dashes, 5 none */
    public int PenPattern = -1;
    /** -1 unset, 0 solid, 1 none, from 10000 a GradientPattern */
    public int BrushPattern = -1;
    /** 0 butt, 1 round, 2 square */
    public int LineCap = 0;
    public Color pColor = null;
    public Color bColor = null;
    public Color BkColor = null;
    public double lWidth = -1d;
    /** 0..255, 255 fully transparent */
    public int Transparent = 0;
    public int TransparentBorder = 0;
    public double SideX = 0d;
    public double SideY = 0d;

    @Override
    protected int getVerticesCount() {
        return 4;
    }

    /**
     * Corners (-,-), (+,-), (+,+), (-,+) of the box.
     */
    @Override
    protected double getVertexX(int index) {
        // Vertices 1 and 2 lie on the right edge and 0 and 3 on the left. For example, SideX 10
        // gives x = 5 for vertices 1 and 2 and x = -5 for vertices 0 and 3.
        return index == 1 || index == 2 ? SideX / 2 : -SideX / 2;
    }

    @Override
    protected double getVertexY(int index) {
        // Vertices 2 and 3 lie on the +SideY/2 edge and 0 and 1 on the -SideY/2 edge. Together
        // with getVertexX this walks the corners in the order given in the comment above.
        return index >= 2 ? SideY / 2 : -SideY / 2;
    }

    @Override
    protected RealRect getLocalRect() {
        // Gives a box of width SideX and height SideY centred at 0. For example, SideX 10 and
        // SideY 4 give Left -5, Top -2, Right 5 and Bottom 2.
        RealRect r = new RealRect();
        r.Left = -SideX / 2;
        r.Top = -SideY / 2;
        r.Right = SideX / 2;
        r.Bottom = SideY / 2;
        return r;
    }

    @Override
    protected void writeExtraTagged(TaggedWriter w) throws IOException {
        // Superclass tags are written first, then the tags of this class.
        super.writeExtraTagged(w);
        SchemeUtils.writeColor(w, TAG_BCOLOR, bColor);
        SchemeUtils.writeColor(w, TAG_PCOLOR, pColor);
        SchemeUtils.writeColor(w, TAG_BKCOLOR, BkColor);
        // Each value is written only when it differs from its field's initial value, so a reader
        // that never meets the tag keeps that initial value.
        if (PenPattern != -1)
            w.putInt32(TAG_PEN_PATTERN, PenPattern);
        if (BrushPattern != -1)
            w.putInt32(TAG_BRUSH_PATTERN, BrushPattern);
        if (lWidth != -1d)
            w.putDouble(TAG_LINE_WIDTH, lWidth);
        if (LineCap != 0)
            w.putInt32(TAG_LINE_CAP, LineCap);
        if (SideX != 0d)
            w.putDouble(TAG_SIDE_X, SideX);
        if (SideY != 0d)
            w.putDouble(TAG_SIDE_Y, SideY);
        // Written as a single byte. The reader widens it back with Byte.toUnsignedInt, which keeps
        // the 0..255 range.
        if (Transparent != 0)
            w.putInt08(TAG_TRANSPARENT, Transparent);
        if (TransparentBorder != 0)
            w.putInt08(TAG_TRANSPARENT_BORDER, TransparentBorder);
    }

    @Override
    protected void readExtraTagged(SchemeParser parser, TaggedReader r, int tag) throws IOException {
        switch (tag) {
            case TAG_BCOLOR:
                bColor = SchemeParser.parseColor(r.getInt());
                break;
            case TAG_PCOLOR:
                pColor = SchemeParser.parseColor(r.getInt());
                break;
            case TAG_BKCOLOR:
                BkColor = SchemeParser.parseColor(r.getInt());
                break;
            case TAG_PEN_PATTERN:
                PenPattern = r.getInt();
                break;
            case TAG_BRUSH_PATTERN:
                BrushPattern = r.getInt();
                break;
            case TAG_LINE_WIDTH:
                lWidth = r.getDouble();
                break;
            case TAG_LINE_CAP:
                LineCap = r.getInt();
                break;
            case TAG_SIDE_X:
                SideX = r.getDouble();
                break;
            case TAG_SIDE_Y:
                SideY = r.getDouble();
                break;
            case TAG_TRANSPARENT:
                // Read as unsigned so that a stored 200 stays 200 instead of becoming -56.
                Transparent = Byte.toUnsignedInt(r.getByte());
                break;
            case TAG_TRANSPARENT_BORDER:
                TransparentBorder = Byte.toUnsignedInt(r.getByte());
                break;
            // Any tag not declared here goes up the chain to the superclass.
            default:
                super.readExtraTagged(parser, r, tag);
                break;
        }
    }
}

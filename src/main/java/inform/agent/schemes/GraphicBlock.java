/*
 * Groups child graphics and keeps their bounding box in MinPt/MaxPt, which also supply the block's
 * four corners and its local rectangle. minMaxPt gathers the children's bounds, optionally
 * recursing into nested blocks. calcOrgAndAdjust calls minMaxPt and can then move the origin,
 * shifting the children and the box by the same amount. Writing puts the block's own shape data
 * first, then each child as a nested stream of its type code and params. Reading rebuilds the
 * children through the parser and links each one back to this block. After parsing, the bounds
 * read into Left/Top/Right/Bottom become MinPt/MaxPt.
 */
package inform.agent.schemes;

import inform.adt.taggedio.ByteArrayOutputStream;
import inform.adt.taggedio.TaggedReader;
import inform.adt.taggedio.TaggedWriter;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * A group: Objects placed in the block's coordinates, within MinPt..MaxPt. A block made from a
 * library primitive names it by LibID and SourceID.
 */
public class GraphicBlock extends BaseGraphic {

    static final int TAG_LIB_ID = 85;
    static final int TAG_SOURCE_ID = 86;
    static final int TAG_BLOCK_PARAM = 87;
    static final int TAG_CHILD = 88;

    /**
     * Null until a child is read or assigned; every loop over it checks for null first.
     */
    public List<BaseGraphic> Objects = null;
    public List<PrimParam> BlockParams = new ArrayList<>();
    public double LibID = 0d;
    public double SourceID = 0d;
    public double MinPtX = 0d;
    public double MinPtY = 0d;
    public double MaxPtX = 0d;
    public double MaxPtY = 0d;

    @Override
    public int shapeType() {
        return 202;
    }

    @Override
    protected int getVerticesCount() {
        return 4;
    }

    @Override
    protected double getVertexX(int index) {
        // Same corner order as BaseShape: vertices 1 and 2 take MaxPtX, and 0 and 3 take MinPtX.
        return index == 1 || index == 2 ? MaxPtX : MinPtX;
    }

    @Override
    protected double getVertexY(int index) {
        return index >= 2 ? MaxPtY : MinPtY;
    }

    @Override
    protected RealRect getLocalRect() {
        RealRect r = new RealRect();
        r.Left = MinPtX;
        r.Top = MinPtY;
        r.Right = MaxPtX;
        r.Bottom = MaxPtY;
        return r;
    }

    /**
     * Recomputes MinPt/MaxPt from the children's bounds; no children give an empty box at 0.
     *
     * @param deep       recompute the bounds of child blocks first
     * @param withHidden count hidden children too
     */
    public void minMaxPt(boolean deep, boolean withHidden) {
        double minX = initMinX();
        double minY = initMinY();
        double maxX = initMaxX();
        double maxY = initMaxY();
        if (Objects != null) {
            for (BaseGraphic bg : Objects) {
                // Hidden children are skipped unless withHidden is set, so they do not stretch the
                // box.
                if (bg.Hidden && !withHidden)
                    continue;
                // A nested block is refreshed before its rectangle is read, so with deep set the
                // bounds reflect the current children at every level.
                if (deep && bg instanceof GraphicBlock)
                    ((GraphicBlock) bg).minMaxPt(true, withHidden);
                RealRect r = bg.getMinMaxRect();
                minX = Math.min(minX, r.Left);
                minY = Math.min(minY, r.Top);
                maxX = Math.max(maxX, r.Right);
                maxY = Math.max(maxY, r.Bottom);
            }
        }
        // If the start values were never widened past each other, the box is reset to the point
        // 0,0 instead of being left inverted.
        if (minX > maxX) {
            minX = maxX = minY = maxY = 0d;
        }
        MinPtX = minX;
        MinPtY = minY;
        MaxPtX = maxX;
        MaxPtY = maxY;
    }

    @Override
    public void calcOrgAndAdjust(RealPoint p, boolean adjust) {
        // The bounds are recomputed, hidden children included, even when adjust is false.
        minMaxPt(false, true);
        if (!adjust)
            return;
        // NO_POINT is compared by identity. Without a point the shift is the box centre: for
        // example, MinPtX -2 and MaxPtX 6 give dx = 2, and the box becomes -4..4.
        double dx = p == NO_POINT ? (MinPtX + MaxPtX) / 2 : p.X;
        double dy = p == NO_POINT ? (MinPtY + MaxPtY) / 2 : p.Y;
        shiftOrigin(dx, dy);
        if (Objects != null) {
            for (BaseGraphic bg : Objects) {
                // Children and box are moved back by dx and dy in block coordinates, matching the
                // shift passed to shiftOrigin.
                bg.OrgX -= dx;
                bg.OrgY -= dy;
            }
        }
        MinPtX -= dx;
        MaxPtX -= dx;
        MinPtY -= dy;
        MaxPtY -= dy;
    }

    /**
     * The block as a shape, then its children, each as its type and params.
     */
    @Override
    public void writeTaggedData(TaggedWriter writer, boolean clipboard, boolean simult) throws IOException {
        writeTaggedDataAsShape(writer, clipboard, simult);
        if (Objects == null)
            return;
        for (BaseGraphic bg : Objects) {
            ByteArrayOutputStream s = new ByteArrayOutputStream();
            TaggedWriter t = new TaggedWriter(s);
            // Each child is written as tag 1 (its type code) and tag 2 (its full params in a
            // nested buffer), wrapped as one TAG_CHILD entry. The reader uses tag 1 to pick the
            // class and parses tag 2.
            t.putInt32(1, bg.shapeType());
            ByteArrayOutputStream params = new ByteArrayOutputStream();
            TaggedWriter p = new TaggedWriter(params);
            bg.writeTaggedData(p, clipboard, simult);
            // Flushed before putRaw so the nested params are complete in the buffer.
            p.flush();
            t.putRaw(2, params);
            writer.putRaw(TAG_CHILD, s);
        }
    }

    @Override
    void writeBounds(TaggedWriter w) throws IOException {
        // The block's bounds are written from MinPt/MaxPt; afterParse copies them back from
        // Left/Top/Right/Bottom.
        w.putDouble(TAG_LEFT, MinPtX);
        w.putDouble(TAG_TOP, MinPtY);
        w.putDouble(TAG_RIGHT, MaxPtX);
        w.putDouble(TAG_BOTTOM, MaxPtY);
    }

    @Override
    protected void writeExtraTagged(TaggedWriter w) throws IOException {
        super.writeExtraTagged(w);
        if (LibID != 0d)
            w.putDouble(TAG_LIB_ID, LibID);
        if (SourceID != 0d)
            w.putDouble(TAG_SOURCE_ID, SourceID);
        // One TAG_BLOCK_PARAM entry per param, in list order. An empty list writes none.
        for (PrimParam param : BlockParams)
            w.putRaw(TAG_BLOCK_PARAM, param.asBinary());
    }

    @Override
    protected void readExtraTagged(SchemeParser parser, TaggedReader r, int tag) throws IOException {
        switch (tag) {
            case TAG_LIB_ID:
                LibID = r.getDouble();
                break;
            case TAG_SOURCE_ID:
                SourceID = r.getDouble();
                break;
            case TAG_BLOCK_PARAM:
                BlockParams.add(PrimParam.parse(r.getRaw()));
                break;
            case TAG_CHILD:
                TaggedReader child = r.getStreamReader();
                int type = child.getInt(1);
                // When the parser returns null, the child is left out of Objects.
                BaseGraphic bg = parser.parseObject(type, child.getStreamReader(2), engine);
                if (bg != null) {
                    // Links the child back to this block.
                    bg.ParentGB = this;
                    if (Objects == null)
                        Objects = new ArrayList<>();
                    Objects.add(bg);
                }
                break;
            default:
                super.readExtraTagged(parser, r, tag);
                break;
        }
    }

    @Override
    protected void afterParse() {
        // Runs after the superclass's afterParse, then takes the bounds read into
        // Left/Top/Right/Bottom as the block's MinPt/MaxPt.
        super.afterParse();
        MinPtX = Left;
        MinPtY = Top;
        MaxPtX = Right;
        MaxPtY = Bottom;
    }
}

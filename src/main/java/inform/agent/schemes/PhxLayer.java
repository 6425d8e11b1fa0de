/*
 * Stores a layer's flags, page and default drawing settings as tagged records on top of the
 * graphic block's data. Writing skips settings at their field defaults, so a reader starting from
 * the same defaults restores them. The colour, pattern, width and transparency settings use the
 * base shape's tag numbers but are read into this class's fields, so those tags never reach
 * super.readExtraTagged.
 */
package inform.agent.schemes;

import inform.adt.taggedio.TaggedReader;
import inform.adt.taggedio.TaggedWriter;

import java.awt.Color;
import java.io.IOException;

/**
 * A layer of a page: objects name it by LayerID and take from it the pen, brush and colours they
 * leave unset. The cosmetic layer holds what is drawn for looks only.
 */
public class PhxLayer extends GraphicBlock {

    static final int TAG_COSMETIC = 90;
    static final int TAG_PAGE_ID = 91;
    static final int TAG_VISIBLE = 92;
    static final int TAG_SELECTABLE = 93;
    static final int TAG_FONT_COLOR = 94;

    public boolean Cosmetic = false;
    /** the page of the layer; 0 on the first page */
    public double PageId = 0d;
    /**
     * -1 marks the pattern or width as unset, and such values are not written.
     */
    public int PenPattern = -1;
    public int BrushPattern = -1;
    public Color pColor = null;
    public Color bColor = null;
    public Color BkColor = null;
    public Color FontColor = null;
    public double lWidth = -1d;
    public boolean Visible = true;
    public boolean Selectable = true;
    /**
     * Written as one byte and read back unsigned, so they round-trip within 0..255.
     */
    public int Transparent = 0;
    public int TransparentBorder = 0;

    @Override
    public int shapeType() {
        return 204;
    }

    /**
     * Creates the string properties on first use so a caption can be set on a fresh layer.
     */
    public void setCaption(String caption) {
        if (StringProps == null)
            StringProps = new TextProps();
        StringProps.Caption = caption;
    }

    @Override
    protected void writeExtraTagged(TaggedWriter w) throws IOException {
        super.writeExtraTagged(w);
        if (Cosmetic)
            w.putBool(TAG_COSMETIC, true);
        // PageId is a double, and 0 is not written, which is how a layer of the first page is
        // stored.
        if (PageId != 0d)
            w.putDouble(TAG_PAGE_ID, PageId);
        if (!Visible)
            w.putBool(TAG_VISIBLE, false);
        if (!Selectable)
            w.putBool(TAG_SELECTABLE, false);
        // Colours go through SchemeUtils.writeColor whatever their value, unlike the settings
        // around them, which are tested here first.
        SchemeUtils.writeColor(w, TAG_FONT_COLOR, FontColor);
        SchemeUtils.writeColor(w, BaseShape.TAG_BCOLOR, bColor);
        SchemeUtils.writeColor(w, BaseShape.TAG_PCOLOR, pColor);
        SchemeUtils.writeColor(w, BaseShape.TAG_BKCOLOR, BkColor);
        if (PenPattern != -1)
            w.putInt32(BaseShape.TAG_PEN_PATTERN, PenPattern);
        if (BrushPattern != -1)
            w.putInt32(BaseShape.TAG_BRUSH_PATTERN, BrushPattern);
        if (lWidth != -1d)
            w.putDouble(BaseShape.TAG_LINE_WIDTH, lWidth);
        if (Transparent != 0)
            w.putInt08(BaseShape.TAG_TRANSPARENT, Transparent);
        if (TransparentBorder != 0)
            w.putInt08(BaseShape.TAG_TRANSPARENT_BORDER, TransparentBorder);
    }

    @Override
    protected void readExtraTagged(SchemeParser parser, TaggedReader r, int tag) throws IOException {
        switch (tag) {
            case TAG_COSMETIC:
                Cosmetic = r.getBoolean();
                break;
            case TAG_PAGE_ID:
                PageId = r.getDouble();
                break;
            case TAG_VISIBLE:
                Visible = r.getBoolean();
                break;
            case TAG_SELECTABLE:
                Selectable = r.getBoolean();
                break;
            case TAG_FONT_COLOR:
                // Colours are read as ints and turned into Color objects by
                // SchemeParser.parseColor.
                FontColor = SchemeParser.parseColor(r.getInt());
                break;
            case BaseShape.TAG_BCOLOR:
                bColor = SchemeParser.parseColor(r.getInt());
                break;
            case BaseShape.TAG_PCOLOR:
                pColor = SchemeParser.parseColor(r.getInt());
                break;
            case BaseShape.TAG_BKCOLOR:
                BkColor = SchemeParser.parseColor(r.getInt());
                break;
            case BaseShape.TAG_PEN_PATTERN:
                PenPattern = r.getInt();
                break;
            case BaseShape.TAG_BRUSH_PATTERN:
                BrushPattern = r.getInt();
                break;
            case BaseShape.TAG_LINE_WIDTH:
                lWidth = r.getDouble();
                break;
            case BaseShape.TAG_TRANSPARENT:
                Transparent = Byte.toUnsignedInt(r.getByte());
                break;
            case BaseShape.TAG_TRANSPARENT_BORDER:
                TransparentBorder = Byte.toUnsignedInt(r.getByte());
                break;
            default:
                super.readExtraTagged(parser, r, tag);
                break;
        }
    }
}

/*
 * Holds a block of text as a list of lines that share one font, sizes its box from the measured
 * lines, and stores its settings as tagged records. Writing puts down only settings that differ
 * from their field defaults, so reading, which starts from those defaults, restores the same
 * values. Each line is written as its own nested tagged stream under the line tag, with its text
 * under tag 1. After parsing, afterParse hands the lines the engine and the common font, which
 * measures each line.
 */
package inform.agent.schemes;

import inform.adt.taggedio.ByteArrayOutputStream;
import inform.adt.taggedio.TaggedReader;
import inform.adt.taggedio.TaggedWriter;

import java.awt.Color;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Text in a box of SideX by SideY mm centred on the origin. lfHeight is the font height in mm;
 * Lines hold the text and the font.
 */
public class Paragraph extends BaseShape {

    static final int TAG_FONT_HEIGHT = 50;
    static final int TAG_ALIGN = 51;
    static final int TAG_VERT_ALIGN = 52;
    static final int TAG_AUTO_SIZE = 53;
    static final int TAG_SHOW_BACKGROUND = 54;
    static final int TAG_WIDTH_SCALE = 55;
    static final int TAG_LINE_SPACING = 56;
    static final int TAG_TRANSPARENT_TEXT = 57;
    static final int TAG_TAB_STOP = 58;
    static final int TAG_LEFT_MARGIN = 59;
    static final int TAG_TOP_MARGIN = 60;
    static final int TAG_RIGHT_MARGIN = 61;
    static final int TAG_BOTTOM_MARGIN = 62;
    static final int TAG_FONT_NAME = 63;
    static final int TAG_FONT_SIZE = 64;
    static final int TAG_FONT_STYLE = 65;
    static final int TAG_FONT_COLOR = 66;
    static final int TAG_LINE = 67;
    static final int TAG_EXPORT_SIDE_X = 68;
    static final int TAG_EXPORT_SIDE_Y = 69;

    /**
     * setMLineText replaces this with a fresh list when it is null. The tag reader writes font
     * settings straight into it, so it must be non-null while parsing.
     */
    public Lines Lines = new Lines();
    /** the box follows the text */
    public boolean AutoSize = true;
    public boolean ShowBackground = false;
    /**
     * Zero means unset: freshSides then measures at FontSize converted from points to mm.
     */
    public double lfHeight = 0d;
    /** 0 left, 1 right, 2 centre, 3 justify */
    public byte Align = 0;
    /** 0 top, 1 bottom, 2 middle */
    public int VertAlign = 0;
    public double WidthScale = 1d;
    /** a factor of the line height; a negative value is a ratio to the font height */
    public double LineSpacing = 1d;
    /** 0..255 */
    public int TransparentText = 0;
    public double TabStopPosition = 15d;
    public double LeftMargin = 0d;
    public double TopMargin = 0d;
    public double RightMargin = 0d;
    public double BottomMargin = 0d;
    /** size given to exports in place of the sides, when not 0 */
    public double exportSidesX = 0d;
    public double exportSidesY = 0d;
    /** half the diagonal of the box: the reach of the text around its origin */
    public double DistRadius = 0d;

    /**
     * The lines of a paragraph, and their common font: FontSize in points, FontStyle bits 1 bold,
     * 2 italic, 4 underline, 8 strikethrough.
     */
    public static class Lines extends ArrayList<RectTextLine> {
        public SchemeEngine Engine = null;
        public String FontName = "Times New Roman";
        public int FontSize = 0;
        public byte FontStyle = 0;
        public Color FontColor = null;

        public RectTextLine addLine(String text) {
            RectTextLine line = new RectTextLine();
            line.Text = text;
            add(line);
            return line;
        }

        /**
         * Gives every line the common font and measures it at FontSize.
         */
        public void applyFontToLines() {
            // Each line is measured at FontSize converted to mm with width scale 1, not at
            // lfHeight or WidthScale; freshSides measures again with those.
            for (RectTextLine line : this) {
                line.FontName = FontName;
                line.FontStyle = FontStyle;
                line.FontColor = FontColor;
                line.measure(FontName, FontStyle, SchemeUtils.ptToMM(FontSize), 1d);
            }
        }
    }

    @Override
    public int shapeType() {
        return 223;
    }

    /**
     * Fills the lines from strings.
     *
     * @param append   keep the lines there are
     * @param from     index of the first string taken
     * @param skipEmpty leave out empty strings
     * @param applyFont give the lines the paragraph's font
     */
    public static void setMLineText(Paragraph par, List<String> strings, boolean append, int from, boolean skipEmpty,
                                    boolean applyFont) {
        // A null list is recreated so the calls below can rely on it; when append is false the old
        // lines are dropped first.
        if (par.Lines == null)
            par.Lines = new Lines();
        if (!append)
            par.Lines.clear();
        // A negative from is treated as 0, and a from at or past the end adds nothing. A null
        // string counts as empty, so skipEmpty also drops nulls.
        for (int i = Math.max(from, 0); i < strings.size(); i++) {
            String s = strings.get(i) == null ? "" : strings.get(i);
            if (skipEmpty && s.isEmpty())
                continue;
            par.Lines.addLine(s).parentParagraph = par;
        }
        if (applyFont)
            par.Lines.applyFontToLines();
    }

    /**
     * Replaces all lines with the pieces SchemeUtils.getStrings makes of text, keeps empty pieces,
     * and applies the font.
     */
    public void setText(String text) {
        setMLineText(this, SchemeUtils.getStrings(text), false, 0, false, true);
    }

    /**
     * Joins the line texts with a '\n' between each pair and none at the end; a null or empty list
     * gives an empty string.
     */
    public String getText() {
        if (Lines == null)
            return "";
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < Lines.size(); i++) {
            if (i > 0)
                sb.append('\n');
            sb.append(Lines.get(i).Text);
        }
        return sb.toString();
    }

    /**
     * True as soon as any line carries a paragraphLine; freshSides adds indents and spacing only
     * for such lines.
     */
    public boolean containsParagraphLine() {
        if (Lines != null) {
            for (RectTextLine line : Lines) {
                if (line.paragraphLine != null)
                    return true;
            }
        }
        return false;
    }

    /**
     * Measures the lines at lfHeight and sizes the box to them and the margins.
     */
    public void freshSides() {
        // Without lines the sides are left as they are, not set to zero.
        if (Lines == null || Lines.isEmpty())
            return;
        // Example: lfHeight 0 and FontSize 10 measure at ptToMM(10). LineSpacing -1.2 gives
        // spacing 1.2, and 0 is taken as 1.
        double height = lfHeight > 0d ? lfHeight : SchemeUtils.ptToMM(Lines.FontSize);
        double spacing = LineSpacing == 0d ? 1d : Math.abs(LineSpacing);
        double width = 0d;
        double total = 0d;
        for (RectTextLine line : Lines) {
            line.parentParagraph = this;
            // Each line is re-linked to this paragraph, and its SideX and SideY are read right
            // after measuring it.
            line.measure(Lines.FontName, Lines.FontStyle, height, WidthScale);
            double lineWidth = line.SideX;
            double lineHeight = line.SideY * spacing;
            if (line.paragraphLine != null) {
                // Indents widen the line, but a negative first indent is clamped to 0 so a hanging
                // indent never narrows it; space before and after add to its height.
                lineWidth += line.paragraphLine.leftIndent + line.paragraphLine.rightIndent
                        + Math.max(line.paragraphLine.firstIndent, 0d);
                lineHeight += line.paragraphLine.spaceBefore + line.paragraphLine.spaceAfter;
            }
            width = Math.max(width, lineWidth);
            total += lineHeight;
        }
        SideX = width + LeftMargin + RightMargin;
        SideY = total + TopMargin + BottomMargin;
    }

    /**
     * @param fresh size the box to the text first
     */
    public void genDistRadius(boolean fresh) {
        // Pass fresh to resize the box from the text first; otherwise the current sides are used.
        if (fresh)
            freshSides();
        // For a 44 by 16 box, hypot is about 46.82, so DistRadius is about 23.41.
        DistRadius = Math.hypot(SideX, SideY) / 2;
    }

    @Override
    protected void writeExtraTagged(TaggedWriter w) throws IOException {
        super.writeExtraTagged(w);
        if (lfHeight != 0d)
            w.putDouble(TAG_FONT_HEIGHT, lfHeight);
        if (Align != 0)
            w.putInt08(TAG_ALIGN, Align);
        if (VertAlign != 0)
            w.putInt08(TAG_VERT_ALIGN, VertAlign);
        if (!AutoSize)
            w.putBool(TAG_AUTO_SIZE, false);
        if (ShowBackground)
            w.putBool(TAG_SHOW_BACKGROUND, true);
        if (WidthScale != 1d)
            w.putDouble(TAG_WIDTH_SCALE, WidthScale);
        if (LineSpacing != 1d)
            w.putDouble(TAG_LINE_SPACING, LineSpacing);
        // TransparentText goes out as one byte and comes back through Byte.toUnsignedInt, so it
        // round-trips within 0..255.
        if (TransparentText != 0)
            w.putInt08(TAG_TRANSPARENT_TEXT, TransparentText);
        if (TabStopPosition != 15d)
            w.putDouble(TAG_TAB_STOP, TabStopPosition);
        if (LeftMargin != 0d)
            w.putDouble(TAG_LEFT_MARGIN, LeftMargin);
        if (TopMargin != 0d)
            w.putDouble(TAG_TOP_MARGIN, TopMargin);
        if (RightMargin != 0d)
            w.putDouble(TAG_RIGHT_MARGIN, RightMargin);
        if (BottomMargin != 0d)
            w.putDouble(TAG_BOTTOM_MARGIN, BottomMargin);
        if (exportSidesX != 0d)
            w.putDouble(TAG_EXPORT_SIDE_X, exportSidesX);
        if (exportSidesY != 0d)
            w.putDouble(TAG_EXPORT_SIDE_Y, exportSidesY);
        // With no lines list, nothing about the font or text is written; otherwise the font name
        // goes out every time, even at its default.
        if (Lines == null)
            return;
        w.putString(TAG_FONT_NAME, Lines.FontName);
        if (Lines.FontSize != 0)
            w.putInt32(TAG_FONT_SIZE, Lines.FontSize);
        if (Lines.FontStyle != 0)
            w.putInt08(TAG_FONT_STYLE, Lines.FontStyle);
        SchemeUtils.writeColor(w, TAG_FONT_COLOR, Lines.FontColor);
        // Each line gets its own buffer and writer: tag 1 holds the text, then the line adds its
        // own tags, and the whole buffer becomes one raw record under TAG_LINE.
        for (RectTextLine line : Lines) {
            ByteArrayOutputStream s = new ByteArrayOutputStream();
            TaggedWriter t = new TaggedWriter(s);
            t.putString(1, line.Text);
            line.writeExtraTaggedLine(t, this);
            w.putRaw(TAG_LINE, s);
        }
    }

    @Override
    protected void readExtraTagged(SchemeParser parser, TaggedReader r, int tag) throws IOException {
        switch (tag) {
            case TAG_FONT_HEIGHT:
                lfHeight = r.getDouble();
                break;
            case TAG_ALIGN:
                Align = r.getByte();
                break;
            case TAG_VERT_ALIGN:
                VertAlign = r.getByte();
                break;
            case TAG_AUTO_SIZE:
                AutoSize = r.getBoolean();
                break;
            case TAG_SHOW_BACKGROUND:
                ShowBackground = r.getBoolean();
                break;
            case TAG_WIDTH_SCALE:
                WidthScale = r.getDouble();
                break;
            case TAG_LINE_SPACING:
                LineSpacing = r.getDouble();
                break;
            case TAG_TRANSPARENT_TEXT:
                TransparentText = Byte.toUnsignedInt(r.getByte());
                break;
            case TAG_TAB_STOP:
                TabStopPosition = r.getDouble();
                break;
            case TAG_LEFT_MARGIN:
                LeftMargin = r.getDouble();
                break;
            case TAG_TOP_MARGIN:
                TopMargin = r.getDouble();
                break;
            case TAG_RIGHT_MARGIN:
                RightMargin = r.getDouble();
                break;
            case TAG_BOTTOM_MARGIN:
                BottomMargin = r.getDouble();
                break;
            case TAG_EXPORT_SIDE_X:
                exportSidesX = r.getDouble();
                break;
            case TAG_EXPORT_SIDE_Y:
                exportSidesY = r.getDouble();
                break;
            case TAG_FONT_NAME:
                Lines.FontName = r.getString();
                break;
            case TAG_FONT_SIZE:
                Lines.FontSize = r.getInt();
                break;
            case TAG_FONT_STYLE:
                Lines.FontStyle = r.getByte();
                break;
            case TAG_FONT_COLOR:
                Lines.FontColor = SchemeParser.parseColor(r.getInt());
                break;
            case TAG_LINE:
                // The line's record is opened as a nested reader. Its text comes from tag 1 and
                // every later tag in it is passed to the line, so lines are appended in the order
                // their records appear.
                TaggedReader lr = r.getStreamReader();
                RectTextLine line = Lines.addLine(lr.getAnsi(1));
                line.parentParagraph = this;
                while (lr.next())
                    line.readExtraTaggedLines(lr, lr.getCurrentTag(), this);
                break;
            default:
                super.readExtraTagged(parser, r, tag);
                break;
        }
    }

    @Override
    protected void afterParse() {
        // Runs after all tags are read, so the font applied to the lines is the final one,
        // whatever order the font and line records came in.
        super.afterParse();
        Lines.Engine = engine;
        Lines.applyFontToLines();
    }
}

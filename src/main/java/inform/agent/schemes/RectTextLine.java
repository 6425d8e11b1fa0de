/*
 * Models one line of paragraph text, either plain Text in the paragraph's font or a list of parts
 * that each carry their own font. Its optional format is stored as a single nested record under
 * tag 2 of the paragraph's stream. writeExtraTaggedLine builds that record, with text under tag 1,
 * the paragraph format under tag 2 and one tag-3 record per part, and readExtraTaggedLines reads
 * it back when the paragraph passes that tag. measure sets SideX and SideY from widths computed by
 * SchemeEngine: the widths of the parts add up, and the height is that of the tallest part.
 */
package inform.agent.schemes;

import inform.adt.taggedio.ByteArrayOutputStream;
import inform.adt.taggedio.TaggedReader;
import inform.adt.taggedio.TaggedWriter;

import java.awt.Color;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * A line of a paragraph: its text, or parts of text each in its own font, and the paragraph
 * format of the line. SideX/SideY are its measured size in mm.
 */
public class RectTextLine {

    /** the one record a line writes for its format */
    static final int TAG_LINE_FORMAT = 2;

    /**
     * Keeps the full line text even when Parts is filled; see writeExtraTaggedLine for when it is
     * stored.
     */
    public String Text = "";
    public double SideX = 0d;
    public double SideY = 0d;
    public List<PartTextLine> Parts = new ArrayList<>();
    /**
     * Null means the line has no format of its own, and then nothing is written for it.
     */
    public ParagraphLine paragraphLine = null;
    /**
     * Set by readExtraTaggedLines on every call, even when the tag is not a line format.
     */
    public Paragraph parentParagraph = null;
    public String FontName = "Times New Roman";
    public Color FontColor = null;
    /** bits: 1 bold, 2 italic, 4 underline, 8 strikethrough */
    public byte FontStyle = 0;

    public static class ParagraphLine {
        public double firstIndent = 0d;
        public double leftIndent = 0d;
        public double rightIndent = 0d;
        public double spaceBefore = 0d;
        public double spaceAfter = 0d;
        /** a factor of the line height; negative values count the same as positive */
        public double lineSpacing = 1d;
        /** 0 left, 1 right, 2 centre, 3 justify */
        public byte align = 0;
    }

    public static class PartTextLine {
        public String text = "";
        public String fontName = null;
        /** in mm */
        public double fontHeight = 0d;
        public byte fontStyle = 0;
        /** 0 normal, 1 subscript, 2 superscript */
        public byte ssScript = 0;
        public Color fontColor = null;
        public Color fontBgColor = null;

        /**
         * All six font properties must match, while text is not compared, so parts with different
         * text but the same font count as the same; a null argument gives false.
         */
        public boolean sameFont(PartTextLine p) {
            return p != null && Objects.equals(fontName, p.fontName) && fontHeight == p.fontHeight
                    && fontStyle == p.fontStyle && ssScript == p.ssScript && Objects.equals(fontColor, p.fontColor)
                    && Objects.equals(fontBgColor, p.fontBgColor);
        }
    }

    /**
     * Joins the parts' text in list order; no parts give "".
     */
    public String getPartsLineText() {
        StringBuilder sb = new StringBuilder();
        for (PartTextLine p : Parts)
            sb.append(p.text);
        return sb.toString();
    }

    /**
     * Writes the format of the line as one record, or nothing for a plain line. The text goes in
     * only when the parts do not give it.
     */
    public void writeExtraTaggedLine(TaggedWriter writer, Paragraph owner) throws IOException {
        // For a plain line no record is written at all, and a reader then never sees tag 2 for it.
        if (Parts.isEmpty() && paragraphLine == null)
            return;
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        TaggedWriter w = new TaggedWriter(stream);
        // Tag 1 is omitted when Text equals the joined parts, e.g. parts "ab" and "c" with Text
        // "abc"; with no parts it is never written.
        if (!Parts.isEmpty() && !Objects.equals(Text, getPartsLineText()))
            w.putString(1, Text);
        if (paragraphLine != null) {
            ByteArrayOutputStream s = new ByteArrayOutputStream();
            TaggedWriter t = new TaggedWriter(s);
            ParagraphLine pl = paragraphLine;
            // All seven format fields are always written, so defaults such as lineSpacing 1 are
            // stored explicitly.
            t.putDouble(1, pl.firstIndent);
            t.putDouble(2, pl.leftIndent);
            t.putDouble(3, pl.rightIndent);
            t.putDouble(4, pl.spaceBefore);
            t.putDouble(5, pl.spaceAfter);
            t.putDouble(6, pl.lineSpacing);
            t.putInt08(7, pl.align);
            // The format record is nested under tag 2 of the line record.
            w.putRaw(2, s);
        }
        for (PartTextLine p : Parts) {
            ByteArrayOutputStream s = new ByteArrayOutputStream();
            TaggedWriter t = new TaggedWriter(s);
            t.putString(1, p.text);
            if (p.fontName != null)
                t.putString(2, p.fontName);
            // fontHeight is always written, even 0; measure treats 0 as "use the paragraph's
            // height".
            t.putDouble(3, p.fontHeight);
            // Zero style and zero script are omitted, which readPart's defaults of 0 restore.
            if (p.fontStyle != 0)
                t.putInt08(4, p.fontStyle);
            if (p.ssScript != 0)
                t.putInt08(5, p.ssScript);
            // A null colour writes nothing and reads back as null; Colors.NONE is written as
            // clNone and comes back as NONE through parseColor.
            SchemeUtils.writeColor(t, 6, p.fontColor);
            SchemeUtils.writeColor(t, 7, p.fontBgColor);
            w.putRaw(3, s);
        }
        // The whole line record goes into the paragraph's writer under TAG_LINE_FORMAT.
        writer.putRaw(TAG_LINE_FORMAT, stream);
    }

    /**
     * Reads the record at the reader's current tag, if it is a line format.
     */
    public void readExtraTaggedLines(TaggedReader reader, int tag, Paragraph owner) throws IOException {
        parentParagraph = owner;
        if (tag != TAG_LINE_FORMAT)
            return;
        TaggedReader r = reader.getStreamReader();
        while (r.next()) {
            switch (r.getCurrentTag()) {
                case 1:
                    Text = r.getString();
                    break;
                case 2:
                    paragraphLine = readParagraphLine(r.getStreamReader());
                    break;
                case 3:
                    // Parts are appended to whatever Parts already holds.
                    Parts.add(readPart(r.getStreamReader()));
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Fields absent from the record keep the ParagraphLine defaults: lineSpacing 1, the others 0.
     */
    private static ParagraphLine readParagraphLine(TaggedReader r) throws IOException {
        ParagraphLine pl = new ParagraphLine();
        while (r.next()) {
            switch (r.getCurrentTag()) {
                case 1:
                    pl.firstIndent = r.getDouble();
                    break;
                case 2:
                    pl.leftIndent = r.getDouble();
                    break;
                case 3:
                    pl.rightIndent = r.getDouble();
                    break;
                case 4:
                    pl.spaceBefore = r.getDouble();
                    break;
                case 5:
                    pl.spaceAfter = r.getDouble();
                    break;
                case 6:
                    pl.lineSpacing = r.getDouble();
                    break;
                case 7:
                    pl.align = r.getByte();
                    break;
                default:
                    break;
            }
        }
        return pl;
    }

    private static PartTextLine readPart(TaggedReader r) throws IOException {
        PartTextLine p = new PartTextLine();
        while (r.next()) {
            switch (r.getCurrentTag()) {
                case 1:
                    p.text = r.getString();
                    break;
                case 2:
                    p.fontName = r.getString();
                    break;
                case 3:
                    p.fontHeight = r.getDouble();
                    break;
                case 4:
                    p.fontStyle = r.getByte();
                    break;
                case 5:
                    p.ssScript = r.getByte();
                    break;
                case 6:
                    // Colours arrive as ints in 0x00BBGGRR form and are decoded by parseColor.
                    p.fontColor = SchemeParser.parseColor(r.getInt());
                    break;
                case 7:
                    p.fontBgColor = SchemeParser.parseColor(r.getInt());
                    break;
                default:
                    break;
            }
        }
        return p;
    }

    /**
     * Measures the line: its parts each in their own font, else the text in the given font.
     */
    void measure(String fontName, byte fontStyle, double heightMM, double widthScale) {
        // Without parts the width is that of Text in the given font and style, times widthScale,
        // and the height is heightMM.
        if (Parts.isEmpty()) {
            SideX = SchemeEngine.textWidth(Text, fontName, fontStyle, heightMM) * widthScale;
            SideY = heightMM;
            return;
        }
        SideX = 0d;
        SideY = 0d;
        for (PartTextLine p : Parts) {
            // A part height of 0 or less falls back to heightMM; e.g. parts of heights 0 and 5
            // with heightMM 4 give SideY 5.
            double h = p.fontHeight > 0d ? p.fontHeight : heightMM;
            // A part with no font name uses the given font, but always its own fontStyle, never
            // the style passed in.
            SideX += SchemeEngine.textWidth(p.text, p.fontName != null ? p.fontName : fontName, p.fontStyle, h) * widthScale;
            SideY = Math.max(SideY, h);
        }
    }
}

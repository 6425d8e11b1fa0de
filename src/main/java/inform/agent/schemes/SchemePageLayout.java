/*
 * Holds the print layout settings of a page and writes them with store as twelve fixed tags, 1 to
 * 12, into a writer the caller supplies. Values are set one at a time through setters, and none of
 * them is checked. Every field is written on each call, so unset fields go out as false or 0.
 */
package inform.agent.schemes;

import inform.adt.taggedio.TaggedWriter;

import java.io.IOException;

/**
 * The print layout of a page: paper format (0 custom, 1 A0 .. 6 A5) or size in mm, orientation,
 * margins in mm, and the scale (a preset or a free factor).
 */
public class SchemePageLayout {

    private boolean active;
    /** 1 preset, 2 free */
    private byte scalePageType;
    /**
     * The chosen preset; scaleFloat holds the free factor.
     */
    private byte scalePage;
    private double scaleFloat;
    private boolean portrait;
    private int format;
    /**
     * Width and height of the paper in mm, alongside the format code.
     */
    private int width;
    private int height;
    /**
     * The four margins, in mm.
     */
    private int leftField;
    private int rightField;
    private int topField;
    private int bottomField;

    public void setActive(boolean active) {
        this.active = active;
    }

    public void setScalePageType(byte scalePageType) {
        this.scalePageType = scalePageType;
    }

    public void setScalePage(byte scalePage) {
        this.scalePage = scalePage;
    }

    public void setScaleFloat(double scaleFloat) {
        this.scaleFloat = scaleFloat;
    }

    public void setPortrait(boolean portrait) {
        this.portrait = portrait;
    }

    public void setFormat(int format) {
        this.format = format;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    public void setLeftField(int leftField) {
        this.leftField = leftField;
    }

    public void setRightField(int rightField) {
        this.rightField = rightField;
    }

    public void setTopField(int topField) {
        this.topField = topField;
    }

    public void setBottomField(int bottomField) {
        this.bottomField = bottomField;
    }

    /**
     * Writes straight into the caller's writer, with no nesting and no flush; wrapping and
     * flushing are the caller's job.
     */
    public void store(TaggedWriter w) throws IOException {
        w.putBool(1, active);
        // The byte fields are written as 8-bit values and the int fields as 32-bit values.
        w.putInt08(2, scalePageType);
        w.putInt08(3, scalePage);
        w.putDouble(4, scaleFloat);
        w.putBool(5, portrait);
        w.putInt32(6, format);
        w.putInt32(7, width);
        w.putInt32(8, height);
        w.putInt32(9, leftField);
        w.putInt32(10, rightField);
        w.putInt32(11, topField);
        w.putInt32(12, bottomField);
    }
}

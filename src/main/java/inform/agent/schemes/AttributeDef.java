/*
 * Adds two flags to the common graphic stream. They are written after the parent's extra tags and
 * only when true. An absent flag reads back as false from the field default, and any other extra
 * tag is passed up to the parent.
 */
package inform.agent.schemes;

import inform.adt.taggedio.TaggedReader;
import inform.adt.taggedio.TaggedWriter;

import java.io.IOException;

/**
 * An attribute of a block or primitive: its caption names it, its lines show the value.
 */
public class AttributeDef extends Attribute {

    static final int TAG_INSCRIBE = 80;
    static final int TAG_INVISIBLE = 81;

    /** the text is fitted into the owner's box */
    public boolean Inscribe = false;
    public boolean Invisible = false;

    @Override
    public int shapeType() {
        return 225;
    }

    /**
     * StringProps is created on first use so a caption can be set on a fresh object; when it
     * already exists, its other settings are kept.
     */
    public void setCaption(String caption) {
        if (StringProps == null)
            StringProps = new TextProps();
        StringProps.Caption = caption;
    }

    public void setInvisible(boolean invisible) {
        Invisible = invisible;
    }

    @Override
    protected void writeExtraTagged(TaggedWriter w) throws IOException {
        super.writeExtraTagged(w);
        if (Inscribe)
            w.putBool(TAG_INSCRIBE, true);
        if (Invisible)
            w.putBool(TAG_INVISIBLE, true);
    }

    @Override
    protected void readExtraTagged(SchemeParser parser, TaggedReader r, int tag) throws IOException {
        // Tags other than these two go to the parent, so its own extra tags are still read.
        if (tag == TAG_INSCRIBE)
            Inscribe = r.getBoolean();
        else if (tag == TAG_INVISIBLE)
            Invisible = r.getBoolean();
        else
            super.readExtraTagged(parser, r, tag);
    }
}

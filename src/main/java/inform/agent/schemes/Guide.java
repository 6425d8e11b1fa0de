/*
 * Adds a direction byte to the base shape's tagged data and reports no vertices. Reading takes the
 * direction tag itself and hands every other tag to the base shape, and writing appends it after
 * the base shape's own tags.
 */
package inform.agent.schemes;

import inform.adt.taggedio.TaggedReader;
import inform.adt.taggedio.TaggedWriter;

import java.io.IOException;

/**
 * A guide line through the origin: Direct 1 vertical, 2 horizontal.
 */
public class Guide extends BaseShape {

    static final int TAG_DIRECT = 50;

    public byte Direct = 0;

    @Override
    public int shapeType() {
        return 234;
    }

    @Override
    protected int getVerticesCount() {
        return 0;
    }

    @Override
    protected void writeExtraTagged(TaggedWriter w) throws IOException {
        super.writeExtraTagged(w);
        w.putInt08(TAG_DIRECT, Direct);
    }

    @Override
    protected void readExtraTagged(SchemeParser parser, TaggedReader r, int tag) throws IOException {
        if (tag == TAG_DIRECT)
            Direct = r.getByte();
        else
            super.readExtraTagged(parser, r, tag);
    }
}

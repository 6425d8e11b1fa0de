package inform.agent.schemes;

import inform.adt.taggedio.TaggedReader;
import inform.adt.taggedio.TaggedWriter;

import java.io.IOException;

/**
 * The ellipse inscribed in the box; Slices is the number of segments it is drawn with.
 */
public class Ellipse extends Rectangle {

    static final int TAG_SLICES = 40;

    public int Slices = 0;

    @Override
    public int shapeType() {
        return 215;
    }

    @Override
    protected void writeExtraTagged(TaggedWriter w) throws IOException {
        super.writeExtraTagged(w);
        if (Slices != 0)
            w.putInt32(TAG_SLICES, Slices);
    }

    @Override
    protected void readExtraTagged(SchemeParser parser, TaggedReader r, int tag) throws IOException {
        if (tag == TAG_SLICES)
            Slices = r.getInt();
        else
            super.readExtraTagged(parser, r, tag);
    }
}

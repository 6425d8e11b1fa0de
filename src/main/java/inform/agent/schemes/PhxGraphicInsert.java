/*
 * Extends the graphic block's tagged data with a list of attribute references, each stored as its
 * own nested record under TAG_ATTRIBUTE. Reading builds one reference per record, gives it this
 * shape's engine before parsing it, and appends it in record order.
 */
package inform.agent.schemes;

import inform.adt.taggedio.ByteArrayOutputStream;
import inform.adt.taggedio.TaggedReader;
import inform.adt.taggedio.TaggedWriter;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * An insert of a library primitive (LibID, SourceID), with the values of its attributes.
 */
public class PhxGraphicInsert extends GraphicBlock {

    static final int TAG_ATTRIBUTE = 90;

    /**
     * Stays null until the first attribute record is read; while it is null, nothing is written
     * for it.
     */
    public List<AttributeRef> Attributes = null;

    @Override
    public int shapeType() {
        return 207;
    }

    @Override
    protected void writeExtraTagged(TaggedWriter w) throws IOException {
        super.writeExtraTagged(w);
        if (Attributes == null)
            return;
        for (AttributeRef ref : Attributes) {
            ByteArrayOutputStream s = new ByteArrayOutputStream();
            TaggedWriter t = new TaggedWriter(s);
            ref.writeTaggedData(t, false, false);
            w.putRaw(TAG_ATTRIBUTE, s);
        }
    }

    @Override
    protected void readExtraTagged(SchemeParser parser, TaggedReader r, int tag) throws IOException {
        if (tag == TAG_ATTRIBUTE) {
            AttributeRef ref = new AttributeRef();
            ref.setEngine(engine);
            ref.parse(parser, r.getStreamReader());
            if (Attributes == null)
                Attributes = new ArrayList<>();
            Attributes.add(ref);
        } else
            super.readExtraTagged(parser, r, tag);
    }
}

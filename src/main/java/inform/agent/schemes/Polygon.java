/*
 * Adds per-section point counts to a polyline's tagged data, packed as one raw record of 4-byte
 * little-endian ints.
 */
package inform.agent.schemes;

import inform.adt.LittleEndian;
import inform.adt.taggedio.TaggedReader;
import inform.adt.taggedio.TaggedWriter;

import java.io.IOException;

/**
 * Closed straight sections: Counts gives the number of points of each section, in order.
 */
public class Polygon extends Polyline {

    static final int TAG_COUNTS = 46;

    public int[] Counts = null;

    @Override
    public int shapeType() {
        return 211;
    }

    @Override
    protected void writeExtraTagged(TaggedWriter w) throws IOException {
        super.writeExtraTagged(w);
        if (Counts != null) {
            // Counts {3, 4} become 8 bytes, with the 3 at offset 0 and the 4 at offset 4; a null
            // array writes no record.
            byte[] b = new byte[Counts.length * 4];
            for (int i = 0; i < Counts.length; i++)
                LittleEndian.setInteger(Counts[i], b, i * 4);
            w.putRaw(TAG_COUNTS, b);
        }
    }

    @Override
    protected void readExtraTagged(SchemeParser parser, TaggedReader r, int tag) throws IOException {
        if (tag == TAG_COUNTS) {
            byte[] b = r.getRaw();
            // Bytes past the last whole group of four are ignored.
            Counts = new int[b.length / 4];
            for (int i = 0; i < Counts.length; i++)
                Counts[i] = LittleEndian.getInt(b, i * 4);
        } else
            super.readExtraTagged(parser, r, tag);
    }
}

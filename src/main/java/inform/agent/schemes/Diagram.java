/*
 * Adds a list of data series to a box shape so it can draw a chart. Each series is written as a
 * nested tag stream with fields 1 to 5 under one TAG_SERIE entry, after the BaseShape tags.
 * Reading walks that nested stream tag by tag and appends one Serie for each TAG_SERIE entry. A
 * field whose tag is absent keeps its Java default.
 */
package inform.agent.schemes;

import inform.adt.taggedio.ByteArrayOutputStream;
import inform.adt.taggedio.TaggedReader;
import inform.adt.taggedio.TaggedWriter;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * A chart in the box: each series draws columns of a DiagramTable of the scheme.
 */
public class Diagram extends BaseShape {

    static final int TAG_SERIE = 50;

    /**
     * Null until the first series is read or assigned. While it is null the writer writes no
     * series.
     */
    public List<Serie> SeriesList = null;

    public static class Serie {
        /** 1 line, 2 pie, 3 area, 4 bar */
        public byte SType;
        public double TableId;
        public int XFieldIndex;
        public int YFieldIndex;
        public int StrFieldIndex;
    }

    @Override
    public int shapeType() {
        return 235;
    }

    @Override
    protected void writeExtraTagged(TaggedWriter w) throws IOException {
        super.writeExtraTagged(w);
        if (SeriesList == null)
            return;
        for (Serie serie : SeriesList) {
            ByteArrayOutputStream s = new ByteArrayOutputStream();
            TaggedWriter t = new TaggedWriter(s);
            t.putInt08(1, serie.SType);
            t.putDouble(2, serie.TableId);
            t.putInt32(3, serie.XFieldIndex);
            t.putInt32(4, serie.YFieldIndex);
            t.putInt32(5, serie.StrFieldIndex);
            // One TAG_SERIE entry per series, in list order.
            w.putRaw(TAG_SERIE, s);
        }
    }

    @Override
    protected void readExtraTagged(SchemeParser parser, TaggedReader r, int tag) throws IOException {
        // Only TAG_SERIE is handled here; every other tag goes to BaseShape.
        if (tag != TAG_SERIE) {
            super.readExtraTagged(parser, r, tag);
            return;
        }
        TaggedReader sr = r.getStreamReader();
        Serie serie = new Serie();
        // Fields are read by looping over whatever tags the nested stream holds, so missing tags
        // are tolerated and unknown ones are skipped.
        while (sr.next()) {
            switch (sr.getCurrentTag()) {
                case 1:
                    serie.SType = sr.getByte();
                    break;
                case 2:
                    serie.TableId = sr.getDouble();
                    break;
                case 3:
                    serie.XFieldIndex = sr.getInt();
                    break;
                case 4:
                    serie.YFieldIndex = sr.getInt();
                    break;
                case 5:
                    serie.StrFieldIndex = sr.getInt();
                    break;
                default:
                    break;
            }
        }
        if (SeriesList == null)
            SeriesList = new ArrayList<>();
        // Each TAG_SERIE entry adds a new series, so the list ends up in stream order.
        SeriesList.add(serie);
    }
}

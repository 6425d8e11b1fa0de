package inform.agent.mtd.obj;

import inform.adt.taggedio.TaggedReader;

import java.io.IOException;

/**
 * A column of a grid: the records between an empty record 44 and an empty record 45, which the
 * columns write around it. Its records are kept as they are read.
 */
public class DGridColumn extends DObject {

    public DGridColumn(DProperty object) {
        super(object, null, 32);
    }

    /**
     * Starts on the record 44 and reads up to the record 45 that closes the column.
     */
    @Override
    public void loadTaggedContent(TaggedReader in) throws IOException {
        int tag;
        while ((tag = in.getNextTag()) != 0 && tag != 45) {
            addUnhandled().loadTaggedContent(in);
        }
    }
}

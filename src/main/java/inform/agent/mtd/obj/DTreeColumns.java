/*
 * Loads each record as a column by reading the record's nested stream into a fresh DTreeColumn.
 * Stores each column as a nested stream under tag 1, in list order.
 */
package inform.agent.mtd.obj;

import inform.adt.taggedio.TaggedReader;
import inform.adt.taggedio.TaggedWriter;

import java.io.IOException;

/**
 * The columns of a tree. Each column is the nested stream of an empty record 1.
 */
public class DTreeColumns extends DArray {

    public DTreeColumns(DProperty object, String name) {
        super(object, name, 2);
    }

    @Override
    public DProperty getDefaultArrayItem() {
        return new DTreeColumn(this);
    }

    @Override
    public void loadTaggedContent(TaggedReader in) throws IOException {
        // The record's tag is not checked, so every record at this level becomes a column.
        while (in.next()) {
            DTreeColumn column = new DTreeColumn(this);
            column.loadTaggedContent(in.getSubStreamReader());
            properties.add(column);
        }
    }

    @Override
    public void storeTaggedContent(TaggedWriter out) throws IOException {
        for (DProperty p : properties) {
            p.storeTaggedContentAsStream(1, out);
        }
    }
}

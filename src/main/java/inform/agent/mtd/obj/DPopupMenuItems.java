/*
 * Reads and writes the items of a popup menu. Loading walks the reader's records and starts a
 * DPopupMenuItem at each record with tag 1, which then reads the rest of its item. Storing lets
 * each item write itself, in list order.
 */
package inform.agent.mtd.obj;

import inform.adt.taggedio.TaggedReader;
import inform.adt.taggedio.TaggedWriter;

import java.io.IOException;

/**
 * The items of a popup menu. Each item runs from an empty record 1 to an empty record 10.
 */
public class DPopupMenuItems extends DArray {

    public DPopupMenuItems(DProperty object, String name) {
        super(object, name, 2);
    }

    @Override
    public DProperty getDefaultArrayItem() {
        return new DPopupMenuItem(this);
    }

    @Override
    public void loadTaggedContent(TaggedReader in) throws IOException {
        // Records at this level with a tag other than 1 are passed over and not kept, so they are
        // not written back.
        while (in.next()) {
            if (in.getCurrentTag() == 1) {
                DPopupMenuItem item = new DPopupMenuItem(this);
                item.loadTaggedContent(in);
                properties.add(item);
            }
        }
    }

    @Override
    public void storeTaggedContent(TaggedWriter out) throws IOException {
        for (DProperty p : properties) {
            p.storeTaggedContent(out);
        }
    }
}

package inform.agent.mtd.obj;

import inform.adt.taggedio.TaggedWriter;

import java.io.IOException;

/**
 * The footer cells of a tree column, stored as the payload of one record.
 */
public class DTreeColumnFooter extends DTreeFooter {

    public DTreeColumnFooter(DProperty object, String name) {
        super(object, name);
    }

    @Override
    public void storeTaggedContentAs(int tag, TaggedWriter out) throws IOException {
        if (!isDefault()) {
            super.storeTaggedContentAs(tag, out);
        }
    }
}

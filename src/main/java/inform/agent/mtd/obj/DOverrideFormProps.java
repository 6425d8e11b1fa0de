/*
 * Holds two int bit sets, read from and written to records 1 and 2 of its stream; other records
 * are kept and written after them. It counts as default when its options allow and both ints are
 * default; kept unknown records do not affect that.
 */
package inform.agent.mtd.obj;

import inform.adt.taggedio.TaggedReader;
import inform.adt.taggedio.TaggedWriter;

import java.io.IOException;

/**
 * The form properties that a launcher shows or hides explicitly, as bit sets.
 */
public class DOverrideFormProps extends DObject {

    public DOverrideFormProps(DProperty object, String name) {
        super(object, name, 2);
    }

    @Override
    public boolean isDefault() {
        return checkPropOptions(2) && explicitShow.isDefault() && explicitHide.isDefault();
    }

    @Override
    public void loadTaggedContent(TaggedReader in) throws IOException {
        while (in.next()) {
            switch (in.getCurrentTag()) {
                case 1: explicitShow.loadTaggedContent(in); break;
                case 2: explicitHide.loadTaggedContent(in); break;
                default: addUnhandled().loadTaggedContent(in);
            }
        }
    }

    @Override
    public void storeTaggedContent(TaggedWriter out) throws IOException {
        // Show is written before hide, whatever order they were read in.
        explicitShow.storeTaggedContentAs(1, out);
        explicitHide.storeTaggedContentAs(2, out);
        super.storeTaggedContent(out);
    }

    protected final DPropertyInt explicitShow = new DPropertyInt(this, "explicitShow", 0xC002);
    protected final DPropertyInt explicitHide = new DPropertyInt(this, "explicitHide", 0xC002);
}

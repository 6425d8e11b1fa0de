/*
 * Entry that ties a child to its parent through a reference field, stored under tag 7 as eight
 * little-endian bytes: the parent entry id, then the reference field id. Loading reads only the
 * field id, since the parent is known from where the entry is nested.
 */
package inform.agent.mtd.obj.search;

import inform.adt.LittleEndian;
import inform.adt.taggedio.TaggedReader;
import inform.adt.taggedio.TaggedWriter;
import inform.agent.db.sql.engine.SearchEntry;
import inform.agent.mtd.obj.DProperty;

//------------------------------------------------------------------------------
// D S E A R C H   D I R E C T O R Y   E N T R Y
//------------------------------------------------------------------------------

public class DSearchDirectoryEntry extends DSearchEntry {

    /**
     * Zero ids, for entries built from script or by copying.
     */
    public DSearchDirectoryEntry(DProperty object, DSearchEntry parent) {
        this(object, parent, 0, 0.0);
    }

    public DSearchDirectoryEntry(DProperty object, DSearchEntry parent, int entryId, double tableId) {
        super(object, parent, entryId, tableId);
    }

    //............................................................................

    public int entryKind() {
        return SearchEntry.Kind.Directory.typeId;
    }

    //............................................................................

    @SuppressWarnings("fallthrough")
    public void loadTaggedContent(TaggedReader in) throws java.io.IOException {
        switch (in.getCurrentTag()) {
            case 7: {
                byte[] raw = in.getRaw();
                // Bytes 0 to 3 hold the parent id and are skipped; for parent 3 and field 12 the
                // value is 03 00 00 00 0C 00 00 00, and 12 is read.
                referenceFieldId.setValue(LittleEndian.getInt(raw, 4));
                break;
            }

            default:
                super.loadTaggedContent(in);
        }
    }

    //............................................................................

    protected void storeEntryTags(TaggedWriter out) throws java.io.IOException {
        super.storeEntryTags(out);

        // A top-level directory entry has no parent and writes no tag 7.
        if (parent != null) {
            // parent entry id followed by the reference field id
            byte[] raw = new byte[8];
            LittleEndian.setInteger(parent.entryId.getValue(), raw, 0);
            LittleEndian.setInteger(referenceFieldId.getValue(), raw, 4);
            out.putRaw(7, raw);
        }
    }

    //............................................................................

    protected DPropertySearchField referenceFieldId = new DPropertySearchField(this, "referenceFieldId", 0, parent);
}

//------------------------------------------------------------------------------

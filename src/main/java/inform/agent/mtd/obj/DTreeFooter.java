/*
 * Each record's nested stream becomes one footer cell through loadCell. loadCell maps tags 6 to 12
 * onto the cell's fields and keeps any other record as unhandled. On writing, each cell writes
 * itself as a nested stream under tag 1, so loadCell must accept the tags that the cell's
 * storeTaggedContent writes.
 */
package inform.agent.mtd.obj;

import inform.adt.taggedio.TaggedReader;
import inform.adt.taggedio.TaggedWriter;

import java.io.IOException;

/**
 * The footer cells of a tree. Each cell is the nested stream of an empty record 1.
 */
public class DTreeFooter extends DArray {

    public DTreeFooter(DProperty object, String name) {
        super(object, name, 2);
    }

    @Override
    public DProperty getDefaultArrayItem() {
        return new DTreeFooterCell(this);
    }

    @Override
    public void loadTaggedContent(TaggedReader in) throws IOException {
        // The tag of each record is not checked; every record is read as a cell.
        while (in.next()) {
            DTreeFooterCell cell = new DTreeFooterCell(this);
            loadCell(cell, in.getSubStreamReader());
            properties.add(cell);
        }
    }

    @Override
    public void storeTaggedContent(TaggedWriter out) throws IOException {
        for (DProperty p : properties) {
            p.storeTaggedContentAsStream(1, out);
        }
    }

    /**
     * Reads the records that DTreeFooterCell.storeTaggedContent writes.
     */
    static void loadCell(DTreeFooterCell cell, TaggedReader in) throws IOException {
        while (in.next()) {
            switch (in.getCurrentTag()) {
                // Tag 6 is a flag: its presence alone sets parentFont, and its payload is not
                // read.
                case 6: cell.parentFont.value = true; break;
                case 7: cell.font.loadTaggedContent(in); break;
                case 8: cell.color.loadTaggedContent(in); break;
                case 9: cell.summaryFunction.loadTaggedContent(in); break;
                case 10: cell.onGetData.loadTaggedContent(in); break;
                case 11: cell.formatId.loadTaggedContent(in); break;
                // Tag 12 is given to formatOption as a stream reader over the record, not as the
                // record itself.
                case 12: cell.formatOption.loadTaggedContent(in.getStreamReader()); break;
                // Any other tag is kept through addUnhandled, so it is not lost when the cell is
                // written back.
                default: cell.addUnhandled().loadTaggedContent(in);
            }
        }
    }
}

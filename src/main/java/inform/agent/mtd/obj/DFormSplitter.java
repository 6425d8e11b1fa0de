/*
 * Reads and writes a form control's own properties as a tagged stream. loadTaggedContent reads
 * tags until it meets tag 0, sends tags 15 and 40 to 43 to the matching property, and hands every
 * other tag to the DFormControl base. storeTaggedContent calls getHeader and then writes all five
 * properties under the same tag numbers, with no default checks.
 */
package inform.agent.mtd.obj;

import inform.adt.taggedio.TaggedReader;
import inform.adt.taggedio.TaggedWriter;

import java.io.IOException;

public class DFormSplitter extends DFormControl {

    public DFormSplitter(int id, int left, int top, int right, int bottom, int options) {
        super(15, id, left, top, right, bottom, options);
    }

    // ============================================================
    // LOAD/STORE
    @Override
    public void loadTaggedContent(TaggedReader streamReader) throws IOException {
        int tag;
        // A zero tag ends the loop. Unknown tags go to super.loadTag, so base-class data in the
        // same stream is still read.
        while ((tag = streamReader.getNextTag()) != 0) {
            switch (tag) {
                case 15:
                    caption.loadTaggedContent(streamReader);
                    break;
                case 40:
                    associate.loadTaggedContent(streamReader);
                    break;
                case 41:
                    limit.loadTaggedContent(streamReader);
                    break;
                case 42:
                    storePosition.loadTaggedContent(streamReader);
                    break;
                case 43:
                    designStyleID.loadTaggedContent(streamReader);
                    break;
                default:
                    super.loadTag(streamReader);
                    break;
            }
        }
    }

    @Override
    public void storeTaggedContent(int[] bounds, TaggedWriter streamWriter) throws IOException {
        getHeader(bounds);
        // These tag numbers must match the load switch exactly; a mismatch would load values into
        // the wrong property on the next read.
        caption.storeTaggedContentAs(15, streamWriter);
        associate.storeTaggedContentAs(40, streamWriter);
        limit.storeTaggedContentAs(41, streamWriter);
        storePosition.storeTaggedContentAs(42, streamWriter);
        designStyleID.storeTaggedContentAs(43, streamWriter);
    } // storeTaggedContent

    // ============================================================
    // FIELDS
    protected final DPropertyString caption = new DPropertyString(this, "caption", 2097154);
    /**
     * Each property registers with this control as owner, under the quoted name, and receives its
     * integer flag argument unchanged.
     */
    protected final DPropertyBool storePosition = new DPropertyBool(this, "storePosition", 4098);
    protected final DPropertyInt associate = new DPropertyInt(this, "associate", 32770);
    protected final DPropertyInt limit = new DPropertyInt(this, "limit", 32770);
    // style reference
    protected final DPropertyDouble designStyleID = new DPropertyDouble(this, "designStyleID", 2);

} // DFormSplitter

/*
 * Reads and writes the tagged-stream form of an image control's twelve properties, which use tag
 * numbers 40 to 52 with 42 unused. loadTaggedContent dispatches each tag to its property and
 * passes any other tag to the base class. storeTaggedContent fills the header and then writes the
 * properties in ascending tag order.
 */
package inform.agent.mtd.obj;

import inform.adt.taggedio.TaggedReader;
import inform.adt.taggedio.TaggedWriter;

import java.io.IOException;

@SuppressWarnings("unused")
public class DFormImage extends DFormControl {

    /**
     * Passes the fixed value 8 as the first base-class argument, ahead of the id, the bounds and
     * the options.
     */
    public DFormImage(final int id, final int left, final int top, final int right, final int bottom, final int options) {
        super(8, id, left, top, right, bottom, options);
    }

    /**
     * Stops when getNextTag returns 0. Tag 42 has no case here, so, like any other unlisted tag,
     * it goes to super.loadTag.
     */
    @Override
    public void loadTaggedContent(final TaggedReader in) throws IOException {
        int tag;

        while ((tag = in.getNextTag()) != 0) {
            switch (tag) {

                case 40:
                    autoSize.loadTaggedContent(in);
                    break;

                case 41:
                    transparent.loadTaggedContent(in);
                    break;

                case 43:
                    center.loadTaggedContent(in);
                    break;

                case 44:
                    scretch.loadTaggedContent(in);
                    break;

                case 45:
                    imageID.loadTaggedContent(in);
                    break;

                case 46:
                    onPoint.loadTaggedContent(in);
                    break;

                case 47:
                    datasourceID.loadTaggedContent(in);
                    break;

                case 48:
                    datafieldID.loadTaggedContent(in);
                    break;

                case 49:
                    readOnly.loadTaggedContent(in);
                    break;

                case 50:
                    proportional.loadTaggedContent(in);
                    break;

                case 51:
                    captionFiledID.loadTaggedContent(in);
                    break;

                case 52:
                    extFieldID.loadTaggedContent(in);
                    break;

                default:
                    super.loadTag(in);
            }
        }
    }

    /**
     * getHeader runs before any property is written. Each property is stored under the same number
     * its load case reads, so adding a property needs both a new case and a new store line using
     * an unused number.
     */
    @Override
    public void storeTaggedContent(final int[] header, final TaggedWriter out) throws IOException {
        getHeader(header);
        autoSize.storeTaggedContentAs(40, out);
        transparent.storeTaggedContentAs(41, out);
        center.storeTaggedContentAs(43, out);
        scretch.storeTaggedContentAs(44, out);
        imageID.storeTaggedContentAs(45, out);
        onPoint.storeTaggedContentAs(46, out);
        datasourceID.storeTaggedContentAs(47, out);
        datafieldID.storeTaggedContentAs(48, out);
        readOnly.storeTaggedContentAs(49, out);
        proportional.storeTaggedContentAs(50, out);
        captionFiledID.storeTaggedContentAs(51, out);
        extFieldID.storeTaggedContentAs(52, out);
    }

    /**
     * Field names are used as written, including scretch and captionFiledID, and each name string
     * passed here matches its field.
     */
    protected final DPropertyBool autoSize = new DPropertyBool(this, "autoSize", 32770);
    protected final DPropertyBool transparent = new DPropertyBool(this, "transparent", 32770);
    protected final DPropertyBool center = new DPropertyBool(this, "center", 32770);
    protected final DPropertyBool scretch = new DPropertyBool(this, "scretch", 32770);
    protected final DPropertyNodeRef imageID = new DPropertyNodeRef(this, "imageID", 2);
    protected final DPropertyString onPoint = new DPropertyString(this, "onPoint", 2097154);
    protected final DPropertyInt datasourceID = new DPropertyInt(this, "datasourceID", 32770);
    protected final DPropertyInt datafieldID = new DPropertyInt(this, "datafieldID", 32770);
    protected final DPropertyBool readOnly = new DPropertyBool(this, "readOnly", 32770);
    protected final DPropertyBool proportional = new DPropertyBool(this, "proportional", 32770);
    protected final DPropertyInt captionFiledID = new DPropertyInt(this, "captionFiledID", 32770);
    protected final DPropertyInt extFieldID = new DPropertyInt(this, "extFieldID", 32770);
}

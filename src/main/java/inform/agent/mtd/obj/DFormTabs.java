/*
 * Reads and writes a control with many properties, using tags 41 to 65. Loading dispatches each
 * tag to one property until tag 0 and passes unknown tags to the base class. Two tags use nested
 * streams. Tag 59 (expression) is read through a sub-stream reader and written with
 * storeTaggedContentAsNonEmptyStream. Tag 61 (formatOption) is written last, as a raw block that a
 * separate TaggedWriter builds in memory, and is read back through getStreamReader. Every other
 * property is written unconditionally, in ascending tag order, with no default checks.
 */
package inform.agent.mtd.obj;

import inform.adt.taggedio.ByteArrayOutputStream;
import inform.adt.taggedio.TaggedReader;
import inform.adt.taggedio.TaggedWriter;

import java.io.IOException;

// ============================================================
public class DFormTabs extends DFormControl {

    public DFormTabs(int id, int left, int top, int right, int bottom, int options) {
        super(26, id, left, top, right, bottom, options);
    }

    // ============================================================
    // LOAD/STORE
    @Override
    public void loadTaggedContent(TaggedReader streamReader) throws IOException {
        int tag;
        // Dispatch is by tag value, not by position, so a stream whose tags come in any order
        // still loads. A zero tag ends the stream.
        while ((tag = streamReader.getNextTag()) != 0) {
            switch (tag) {
                case 41:
                    tabOrientation.loadTaggedContent(streamReader);
                    break;
                case 42:
                    sequence.loadTaggedContent(streamReader);
                    break;
                case 43:
                    options.loadTaggedContent(streamReader);
                    break;
                case 44:
                    textOrientation.loadTaggedContent(streamReader);
                    break;
                case 45:
                    datasourceID.loadTaggedContent(streamReader);
                    break;
                case 46:
                    captionDatasource.loadTaggedContent(streamReader);
                    break;
                case 47:
                    captionField.loadTaggedContent(streamReader);
                    break;
                case 48:
                    selectStyle.loadTaggedContent(streamReader);
                    break;
                case 49:
                    tabOrder.loadTaggedContent(streamReader);
                    break;
                case 50:
                    tabStop.loadTaggedContent(streamReader);
                    break;
                case 51:
                    hTextAlign.loadTaggedContent(streamReader);
                    break;
                case 52:
                    vTextAlign.loadTaggedContent(streamReader);
                    break;
                case 53:
                    multiLine.loadTaggedContent(streamReader);
                    break;
                case 54:
                    onGetData.loadTaggedContent(streamReader);
                    break;
                case 55:
                    onTabClick.loadTaggedContent(streamReader);
                    break;
                case 56:
                    onTabChange.loadTaggedContent(streamReader);
                    break;
                case 57:
                    onTabChanging.loadTaggedContent(streamReader);
                    break;
                case 58:
                    hideTabs.loadTaggedContent(streamReader);
                    break;
                case 59:
                    // The expression's tags sit in their own nested stream rather than inline.
                    // That is why the reader is switched here, mirroring the NonEmptyStream store
                    // call for tag 59.
                    expression.loadTaggedContent(streamReader.getSubStreamReader());
                    break;
                case 60:
                    formatID.loadTaggedContent(streamReader);
                    break;
                // Tag 61 carries the raw block built at the end of storeTaggedContent.
                // formatOption parses its own tags from the reader returned by getStreamReader.
                case 61:
                    // Read in format tags
                    formatOption.loadTaggedContent(streamReader.getStreamReader());
                    break;
                case 62:
                    borderVisibility.loadTaggedContent(streamReader);
                    break;
                case 63:
                    designStyle.loadTaggedContent(streamReader);
                    break;
                case 64:
                    slides.loadTaggedContent(streamReader);
                    break;
                case 65:
                    onHint.loadTaggedContent(streamReader);
                    break;
                default:
                    // Any tag not listed above goes to the base class, so shared control
                    // properties survive the round trip.
                    super.loadTag(streamReader);
                    break;
            }
        }
    }

    @Override
    public void storeTaggedContent(int[] bounds, TaggedWriter streamWriter) throws IOException {
        // getHeader receives the caller's bounds and its return value is ignored here. Tag 61 is
        // skipped in this sequence because formatOption needs the buffered raw write below.
        getHeader(bounds);
        tabOrientation.storeTaggedContentAs(41, streamWriter);
        sequence.storeTaggedContentAs(42, streamWriter);
        options.storeTaggedContentAs(43, streamWriter);
        textOrientation.storeTaggedContentAs(44, streamWriter);
        datasourceID.storeTaggedContentAs(45, streamWriter);
        captionDatasource.storeTaggedContentAs(46, streamWriter);
        captionField.storeTaggedContentAs(47, streamWriter);
        selectStyle.storeTaggedContentAs(48, streamWriter);
        tabOrder.storeTaggedContentAs(49, streamWriter);
        tabStop.storeTaggedContentAs(50, streamWriter);
        hTextAlign.storeTaggedContentAs(51, streamWriter);
        vTextAlign.storeTaggedContentAs(52, streamWriter);
        multiLine.storeTaggedContentAs(53, streamWriter);
        onGetData.storeTaggedContentAs(54, streamWriter);
        onTabClick.storeTaggedContentAs(55, streamWriter);
        onTabChange.storeTaggedContentAs(56, streamWriter);
        onTabChanging.storeTaggedContentAs(57, streamWriter);
        hideTabs.storeTaggedContentAs(58, streamWriter);
        // This call is paired with getSubStreamReader on load, so the two must change together.
        expression.storeTaggedContentAsNonEmptyStream(59, streamWriter);
        formatID.storeTaggedContentAs(60, streamWriter);
        borderVisibility.storeTaggedContentAs(62, streamWriter);
        designStyle.storeTaggedContentAs(63, streamWriter);
        slides.storeTaggedContentAs(64, streamWriter);
        onHint.storeTaggedContentAs(65, streamWriter);
        // formatOption is written into an in-memory buffer through its own TaggedWriter, so its
        // tags form one self-contained block.
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        TaggedWriter tag_stream = new TaggedWriter(baos);
        // Store format tag stream
        formatOption.storeTaggedContent(tag_stream);
        // The nested writer is flushed before putRaw reads baos, so anything it still holds
        // reaches the buffer. Without the flush, the stored block for tag 61 could be cut short.
        tag_stream.flush();
        streamWriter.putRaw(61, baos);
    }

    // ============================================================
    // FIELDS
    private final String[] hotTrackValues = {"tab", "text"};
    /**
     * These arrays, with hotTrackValues above, must stay declared before the DPropertyEnum fields
     * that use them. Instance fields initialize in textual order, so moving the arrays below would
     * pass null to those constructors.
     */
    private final String[] textAlignment = {"left", "center", "right"};
    private final String[] textAlignmentVertical = {"top", "center", "bottom"};

    protected final DPropertyInt tabOrientation = new DPropertyInt(this, "tabOrientation", 32770);
    protected final DPropertyInt sequence = new DPropertyInt(this, "sequence", 32770);
    /**
     * This property is separate from the constructor's options parameter. That parameter shadows
     * the field inside the constructor and goes only to the base class; this property is loaded
     * from tag 43.
     */
    protected final DPropertyInt options = new DPropertyInt(this, "options", 32770);
    protected final DPropertyInt textOrientation = new DPropertyInt(this, "textOrientation", 32770);
    protected final DPropertyInt datasourceID = new DPropertyInt(this, "datasourceID", 32770);
    protected final DPropertyInt captionDatasource = new DPropertyInt(this, "captionDatasource", 32770);
    protected final DPropertyInt captionField = new DPropertyInt(this, "captionField", 32770);
    /**
     * selectStyle, hTextAlign and vTextAlign each take one of the arrays above as their value
     * list.
     */
    protected final DPropertyEnum selectStyle = new DPropertyEnum(this, "selectStyle", 32770, hotTrackValues);
    protected final DPropertyInt tabOrder = new DPropertyInt(this, "tabOrder", 32770);
    protected final DPropertyBool tabStop = new DPropertyBool(this, "tabStop", 32770);
    protected final DPropertyEnum hTextAlign = new DPropertyEnum(this, "hTextAlign", 32770, textAlignment);
    protected final DPropertyEnum vTextAlign = new DPropertyEnum(this, "vTextAlign", 32770, textAlignmentVertical);
    protected final DPropertyBool multiLine = new DPropertyBool(this, "multiLine", 32770);
    protected final DPropertyString onGetData = new DPropertyString(this, "onGetData", 2097154);
    protected final DPropertyString onTabClick = new DPropertyString(this, "onTabClick", 2097154);
    protected final DPropertyString onTabChange = new DPropertyString(this, "onTabChange", 2097154);
    protected final DPropertyString onTabChanging = new DPropertyString(this, "onTabChanging", 2097154);
    protected final DPropertyBool hideTabs = new DPropertyBool(this, "hideTabs", 32770);
    protected final DFieldExpression expression = new DFieldExpression(this, "expression");
    protected final DPropertyInt formatID = new DPropertyInt(this, "formatID", 32770);
    /**
     * formatOption is the only property whose load and store both go through a raw nested stream
     * under tag 61.
     */
    protected final DFormat formatOption = new DFormat(this, "formatOption", 2);
    protected final DPropertyInt borderVisibility = new DPropertyInt(this, "borderVisibility", 131074);
    protected final DPropertyDouble designStyle = new DPropertyDouble(this, "designStyle", 2);
    protected final DPropertyBool slides = new DPropertyBool(this, "slides", 32770);
    protected final DPropertyString onHint = new DPropertyString(this, "onHint", 2097154);

} // DFormTabs

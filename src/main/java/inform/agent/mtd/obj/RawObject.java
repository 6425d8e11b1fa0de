package inform.agent.mtd.obj;

import inform.adt.taggedio.TaggedReader;
import inform.adt.taggedio.TaggedWriter;

import java.io.IOException;

/**
 * A record whose tag its owner does not know: kept byte for byte, written back as it was read and
 * printed as {tag: 57, data: "0a0b"}.
 */
public class RawObject extends DItem {

    public RawObject() {
        this(0, null);
    }

    public RawObject(int tag, byte[] data) {
        this.tag = tag;
        this.data = data != null ? data : new byte[0];
    }

    /**
     * Takes the current record.
     */
    @Override
    public void loadTaggedContent(TaggedReader in) throws IOException {
        tag = in.getCurrentTag();
        data = in.getRaw();
    }

    @Override
    public void storeTaggedContent(TaggedWriter out) throws IOException {
        out.putRaw(tag, data);
    }

    @Override
    public int storeTextContent(int textOptions, StringBuilder out, int level, boolean needComma) {
        addTextShiftLn(textOptions, out, level).append("{tag: ").append(tag).append(", data: \"");
        addComma(out.append(toHex(data)).append("\"}"), needComma);
        return 1;
    }

    @Override
    protected void doAssign(DItem source) {
        if (checkAssignType(source, RawObject.class)) {
            tag = ((RawObject) source).tag;
            data = ((RawObject) source).data;
        }
    }

    protected int tag;
    protected byte[] data;
}

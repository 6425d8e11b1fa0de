/*
 * Groups the layout-placement settings of a component inside a layout control: grid position,
 * spans, ranging, alignment and line-break flags. It counts as default only when its options
 * include 2 and the component's owner reports layout type 0. Loading dispatches each tag to its
 * sub-property, so tag order in the stream does not matter. Storing writes a fixed order that does
 * not follow tag numbers.
 */
package inform.agent.mtd.obj;

import inform.adt.taggedio.TaggedReader;
import inform.adt.taggedio.TaggedWriter;

import java.io.IOException;

public class DRanking extends DObject {
    public DRanking(DProperty object, String name) {
        super(object, name, 2);
    }

    /**
     * Reads the layout type from the owner of the parent component, for example a component inside
     * a DLayoutControl returns that control's type. If there is no component parent or the owner
     * is not a layout control, it returns 0.
     */
    public int layoutType() {
        if (object instanceof DComponent) {
            DComponent comp = (DComponent) object;
            DComponent owner = comp.getOwner();
            if (owner instanceof DLayoutControl) {
                return ((DLayoutControl) owner).getLayoutType();
            }
        }
        return 0;
    }

    @Override
    public boolean isDefault() {
        // A non-zero layout type makes the whole ranking non-default.
        return checkPropOptions(2) && layoutType() == 0;
    }

    @Override
    public void loadTaggedContent(TaggedReader in) throws IOException {
        // Steps through entries with next() and routes each by its current tag. Tags not listed,
        // such as 4, match no case and nothing is loaded for them.
        while (in.next()) {
            switch (in.getCurrentTag()) {
                case 1:
                    newLineItem.loadTaggedContent(in);
                    break;
                case 2:
                    colSpan.loadTaggedContent(in);
                    break;
                case 3:
                    rowSpan.loadTaggedContent(in);
                    break;
                case 5:
                    horzRanging.loadTaggedContent(in);
                    break;
                case 6:
                    vertRanging.loadTaggedContent(in);
                    break;
                case 7:
                    col.loadTaggedContent(in);
                    break;
                case 8:
                    row.loadTaggedContent(in);
                    break;
                case 9:
                    sameLine.loadTaggedContent(in);
                    break;
                case 10:
                    horzAlign.loadTaggedContent(in);
                    break;
                case 11:
                    vertAlign.loadTaggedContent(in);
                    break;
            }
        }
    }

    @Override
    public void storeTaggedContent(TaggedWriter out) throws IOException {
        // Position is written before spans. This is harmless because loading routes by tag, not by
        // order.
        newLineItem.storeTaggedContentAs(1, out);
        col.storeTaggedContentAs(7, out);
        row.storeTaggedContentAs(8, out);
        colSpan.storeTaggedContentAs(2, out);
        rowSpan.storeTaggedContentAs(3, out);
        horzRanging.storeTaggedContentAs(5, out);
        vertRanging.storeTaggedContentAs(6, out);
        sameLine.storeTaggedContentAs(9, out);
        horzAlign.storeTaggedContentAs(10, out);
        vertAlign.storeTaggedContentAs(11, out);
    }

    /**
     * -1 for col and row and 1 for each span are the values the sub-properties treat as their
     * defaults.
     */
    protected DPropertyInt col = new DPropertyInt(this, "col", 32770, -1);
    protected DPropertyInt row = new DPropertyInt(this, "row", 32770, -1);
    protected DPropertyInt colSpan = new DPropertyInt(this, "colSpan", 32770, 1);
    protected DPropertyInt rowSpan = new DPropertyInt(this, "rowSpan", 32770, 1);
    protected DPropertyBool newLineItem = new DPropertyBool(this, "newLine", 4098, false);
    protected DPropertyBool sameLine = new DPropertyBool(this, "sameLine", 4098, false);
    protected DPropertyEnum horzRanging = new DPropertyEnum(this, "horzRanging", 32770, 0, LAYOUT_RANGING_NAMES);
    protected DPropertyEnum vertRanging = new DPropertyEnum(this, "vertRanging", 32770, 0, LAYOUT_RANGING_NAMES);
    protected DPropertyEnum horzAlign = new DPropertyEnum(this, "horzAlign", 32770, 0, LAYOUT_ALIGN);
    /**
     * Vertical alignment defaults to 1, while horizontal alignment defaults to 0.
     */
    protected DPropertyEnum vertAlign = new DPropertyEnum(this, "vertAlign", 32770, 1, LAYOUT_ALIGN);
}

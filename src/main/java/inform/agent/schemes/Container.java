/*
 * Adds container settings to a graphic block: headings, an ordered list of relationship ids, a
 * lock flag, a margin, a resize mode, category filters and list layout. writeExtraTagged writes
 * the block's own tags first. It then writes each heading as a nested tag stream and each order id
 * as its own repeated tag, and skips the other values while they are at their initial values.
 * readExtraTagged rebuilds these fields, appending headings and order ids in the order it meets
 * them, and hands every other tag to GraphicBlock.
 */
package inform.agent.schemes;

import inform.adt.collections.DoubleList;
import inform.adt.taggedio.ByteArrayOutputStream;
import inform.adt.taggedio.TaggedReader;
import inform.adt.taggedio.TaggedWriter;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * A block that holds other objects of the page by their ContainerID; as a list it orders them by
 * OrderRelationshipIds.
 */
public class Container extends GraphicBlock {

    static final int TAG_HEADING = 90;
    static final int TAG_ORDER_ID = 91;
    static final int TAG_LOCKED = 92;
    static final int TAG_MARGIN = 93;
    static final int TAG_AUTOMATIC_RESIZE = 94;
    static final int TAG_REQUIRED_CATEGORIES = 95;
    static final int TAG_EXCLUDED_CATEGORIES = 96;
    static final int TAG_AS_LIST = 97;
    static final int TAG_LIST_REQUIRED_CATEGORIES = 98;
    static final int TAG_LIST_EXCLUDED_CATEGORIES = 99;
    static final int TAG_LIST_ALIGNMENT = 100;
    static final int TAG_LIST_DIRECTION = 101;

    /**
     * Stays null until a heading is read or assigned. The writer writes no headings while it is
     * null.
     */
    public List<HeadingContainer> Headings = null;
    /**
     * Holds the ids in the order they occur in the stream, one TAG_ORDER_ID entry each.
     */
    public DoubleList OrderRelationshipIds = new DoubleList(4);
    public boolean Locked = false;
    /** in mm */
    public double Margin = 0d;
    public byte AutomaticResize = 0;
    public String RequiredCategories = null;
    public String ExcludedCategories = null;
    public boolean AsList = false;
    public String ListRequiredCategories = null;
    public String ListExcludedCategories = null;
    public byte ListAlignment = 0;
    public byte ListDirection = 0;

    /**
     * A heading of the container: the object id and the edge it sits on (0 left, 1 right, 2 top,
     * 3 bottom).
     */
    public static class HeadingContainer {
        public double id;
        public int edge;
    }

    @Override
    public int shapeType() {
        // GraphicBlock.writeTaggedData writes this code in front of each child's params, and on
        // reading it is handed to the parser along with the child's params.
        return 232;
    }

    @Override
    protected void writeExtraTagged(TaggedWriter w) throws IOException {
        super.writeExtraTagged(w);
        if (Headings != null) {
            for (HeadingContainer h : Headings) {
                // Each heading gets its own buffer, holding tag 1 (id) and tag 2 (edge), and the
                // buffer is emitted as one TAG_HEADING entry. A container with two headings
                // therefore writes two TAG_HEADING entries.
                ByteArrayOutputStream s = new ByteArrayOutputStream();
                TaggedWriter t = new TaggedWriter(s);
                t.putDouble(1, h.id);
                t.putInt32(2, h.edge);
                w.putRaw(TAG_HEADING, s);
            }
        }
        // Every id gets its own tag, so three ids write TAG_ORDER_ID three times and the reader
        // appends them back in that order. An empty list writes nothing.
        for (int i = 0; i < OrderRelationshipIds.size(); i++)
            w.putDouble(TAG_ORDER_ID, OrderRelationshipIds.get(i));
        // Flags are written only when true, so a missing tag stands for false.
        if (Locked)
            w.putBool(TAG_LOCKED, true);
        if (Margin != 0d)
            w.putDouble(TAG_MARGIN, Margin);
        if (AutomaticResize != 0)
            w.putInt08(TAG_AUTOMATIC_RESIZE, AutomaticResize);
        if (RequiredCategories != null)
            w.putString(TAG_REQUIRED_CATEGORIES, RequiredCategories);
        if (ExcludedCategories != null)
            w.putString(TAG_EXCLUDED_CATEGORIES, ExcludedCategories);
        if (AsList)
            w.putBool(TAG_AS_LIST, true);
        if (ListRequiredCategories != null)
            w.putString(TAG_LIST_REQUIRED_CATEGORIES, ListRequiredCategories);
        if (ListExcludedCategories != null)
            w.putString(TAG_LIST_EXCLUDED_CATEGORIES, ListExcludedCategories);
        if (ListAlignment != 0)
            w.putInt08(TAG_LIST_ALIGNMENT, ListAlignment);
        if (ListDirection != 0)
            w.putInt08(TAG_LIST_DIRECTION, ListDirection);
    }

    @Override
    protected void readExtraTagged(SchemeParser parser, TaggedReader r, int tag) throws IOException {
        switch (tag) {
            case TAG_HEADING:
                // The heading is a nested stream read by the tag numbers 1 and 2, which match the
                // writer above.
                TaggedReader hr = r.getStreamReader();
                HeadingContainer h = new HeadingContainer();
                h.id = hr.getDouble(1);
                h.edge = hr.getInt(2);
                // The list is created on first use, so a container without headings keeps Headings
                // null.
                if (Headings == null)
                    Headings = new ArrayList<>();
                Headings.add(h);
                break;
            case TAG_ORDER_ID:
                // Appends rather than replaces, so every repeated TAG_ORDER_ID entry is kept.
                OrderRelationshipIds.add(r.getDouble());
                break;
            case TAG_LOCKED:
                Locked = r.getBoolean();
                break;
            case TAG_MARGIN:
                Margin = r.getDouble();
                break;
            case TAG_AUTOMATIC_RESIZE:
                // Bytes are kept signed here, unlike the transparency bytes in BaseShape.
                AutomaticResize = r.getByte();
                break;
            case TAG_REQUIRED_CATEGORIES:
                RequiredCategories = r.getString();
                break;
            case TAG_EXCLUDED_CATEGORIES:
                ExcludedCategories = r.getString();
                break;
            case TAG_AS_LIST:
                AsList = r.getBoolean();
                break;
            case TAG_LIST_REQUIRED_CATEGORIES:
                ListRequiredCategories = r.getString();
                break;
            case TAG_LIST_EXCLUDED_CATEGORIES:
                ListExcludedCategories = r.getString();
                break;
            case TAG_LIST_ALIGNMENT:
                ListAlignment = r.getByte();
                break;
            case TAG_LIST_DIRECTION:
                ListDirection = r.getByte();
                break;
            // Tags not declared here go to GraphicBlock.
            default:
                super.readExtraTagged(parser, r, tag);
                break;
        }
    }
}

package inform.agent.mtd.obj;

import inform.adt.taggedio.TaggedWriter;

import java.io.IOException;

/**
 * A visual component, placed at x, y with a width and height.
 */
public abstract class DControl extends DComponent {

    public DControl() {
    }

    /**
     * Writes the tags kept as unhandled.
     */
    @Override
    public void storeTaggedContent(int[] header, TaggedWriter out) throws IOException {
        storeTaggedContent(out);
    }

    protected final DPropertyInt x = new DPropertyInt(this, "x", 32768);
    protected final DPropertyInt y = new DPropertyInt(this, "y", 32768);
    protected final DPropertyInt width = new DPropertyInt(this, "width", 32768);
    protected final DPropertyInt height = new DPropertyInt(this, "height", 32768);
}

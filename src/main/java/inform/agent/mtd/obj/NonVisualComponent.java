package inform.agent.mtd.obj;

import inform.adt.taggedio.TaggedWriter;

import java.io.IOException;

/**
 * A component of a form that is not shown: a launcher, a menu, a task. Its type code gives its
 * script function.
 */
public abstract class NonVisualComponent extends DComponent {

    public NonVisualComponent(int type, int id, int options) {
        this.componentType = type;
        this.id.setValue(id);
        this.options = options;
        this.dsl = "MtdForm." + DPropertyEnum.mapValue(type, COMPONENT_VALUES, COMPONENT_NAMES);
    }

    /**
     * Fills header[0..6] with type, id, four zeros for the place, and options.
     */
    void getHeader(int[] header) {
        header[0] = componentType;
        header[1] = id.value;
        header[2] = header[3] = header[4] = header[5] = 0;
        header[6] = options;
    }

    /**
     * Fills the header and writes the tags kept as unhandled.
     */
    @Override
    public void storeTaggedContent(int[] header, TaggedWriter out) throws IOException {
        getHeader(header);
        storeTaggedContent(out);
    }

    protected final int componentType;
    protected int options;
    protected final DPropertyString description = new DPropertyString(this, "description", 2097154);
}

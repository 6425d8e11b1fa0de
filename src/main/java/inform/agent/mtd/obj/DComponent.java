package inform.agent.mtd.obj;

import inform.adt.taggedio.TaggedReader;
import inform.adt.taggedio.TaggedWriter;

import java.io.IOException;

/**
 * A component of a form, visual or not. Components are made without an owning property; the form
 * holds them and sets their owner: the control they lie on, or the form itself.
 */
public abstract class DComponent extends DObject {

    public DComponent() {
        super(null, null, 0);
    }

    public DComponent getOwner() {
        return owner;
    }

    public void setOwner(DComponent owner) {
        this.owner = owner;
    }

    /**
     * The nearest container up the owner chain.
     */
    @Override
    public DComponentContainer getComponentContainer() {
        for (DComponent component = this; component != null; component = component.getOwner()) {
            if (component instanceof DComponentContainer) {
                return (DComponentContainer) component;
            }
        }
        return null;
    }

    /**
     * Fills the header (type, id, left, top, right, bottom, options) and writes the content.
     */
    public abstract void storeTaggedContent(int[] header, TaggedWriter out) throws IOException;

    /**
     * Takes a tag that the component does not know.
     */
    protected void loadTag(TaggedReader in) throws IOException {
        addUnhandled().loadTaggedContent(in);
    }

    private DComponent owner;

    protected final DPropertyInt id = new DPropertyInt(this, "id", 32770);
    protected final DPropertyString scriptName = new DPropertyString(this, "name", 2097154);
    /** the id of the control that this component lies on; 0 for the form */
    protected final DPropertyComponent ownerId = new DPropertyComponent(this, "owner");
}

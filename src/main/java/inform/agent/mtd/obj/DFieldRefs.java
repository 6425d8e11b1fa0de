/*
 * Supplies a DFieldRef owned by this list as the default item of an array of field references.
 */
package inform.agent.mtd.obj;

/**
 * A list of field references.
 */
public class DFieldRefs extends DArray {

    public DFieldRefs(DProperty object, String name) {
        super(object, name, 2);
    }

    @Override
    public DProperty getDefaultArrayItem() {
        return new DFieldRef(this);
    }
}

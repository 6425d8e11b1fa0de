package inform.agent.mtd.obj;

/**
 * A path of fields through tables, as a parameter's association or selected field.
 */
public class DFieldPath extends DArray {

    public DFieldPath(DProperty object, String name) {
        super(object, name, 2);
    }

    @Override
    public DProperty getDefaultArrayItem() {
        return new DFieldPathItem(this);
    }
}

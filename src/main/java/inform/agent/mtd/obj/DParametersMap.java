package inform.agent.mtd.obj;

/**
 * The parameter map of a datamodel binding, stored as the nested stream of its record 7. Its
 * records are kept as they are read.
 */
public class DParametersMap extends DObject {

    public DParametersMap(DProperty object) {
        super(object, "paramMap", 2);
    }

    @Override
    public boolean isDefault() {
        return checkPropOptions(2) && unhandledItems.isEmpty();
    }
}

package inform.agent.mtd.obj;

/**
 * The smart field map of a row selector, stored as a nested stream. Its records are kept as they
 * are read.
 */
public class DSmartFieldMap extends DObject {

    public DSmartFieldMap(DProperty object, String name) {
        super(object, name, 2);
    }

    @Override
    public boolean isDefault() {
        return checkPropOptions(2) && unhandledItems.isEmpty();
    }
}

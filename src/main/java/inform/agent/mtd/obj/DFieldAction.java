package inform.agent.mtd.obj;

/**
 * The custom action of a launcher, stored as a nested stream after the action id. Its records are
 * kept as they are read.
 */
public class DFieldAction extends DObject {

    public DFieldAction(DProperty object, String name) {
        super(object, name, 2);
    }

    @Override
    public boolean isDefault() {
        return checkPropOptions(2) && unhandledItems.isEmpty();
    }
}

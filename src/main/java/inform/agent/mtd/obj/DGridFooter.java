package inform.agent.mtd.obj;

/**
 * The footer of a grid, stored as the nested stream of its record 80. Its records are kept as they
 * are read.
 */
public class DGridFooter extends DObject {

    public DGridFooter(DProperty object, String name) {
        super(object, name, 2);
    }

    @Override
    public boolean isDefault() {
        return checkPropOptions(2) && unhandledItems.isEmpty();
    }
}

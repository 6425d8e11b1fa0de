package inform.agent.mtd.obj;

/**
 * The layout of a tab sheet, stored as a nested stream. Its records are kept as they are read.
 */
public class DLayout extends DObject {

    public DLayout(DProperty object, String name, int propOptions) {
        super(object, name, propOptions);
    }

    @Override
    public boolean isDefault() {
        return checkPropOptions(2) && unhandledItems.isEmpty();
    }
}

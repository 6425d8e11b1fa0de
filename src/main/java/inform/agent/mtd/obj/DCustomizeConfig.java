package inform.agent.mtd.obj;

/**
 * The customization settings of a report launcher, stored as a nested stream. Its records are kept
 * as they are read.
 */
public class DCustomizeConfig extends DObject {

    public DCustomizeConfig(DProperty object, String name) {
        super(object, name, 2);
    }

    @Override
    public boolean isDefault() {
        return checkPropOptions(2) && unhandledItems.isEmpty();
    }
}

package inform.agent.mtd.obj;

/**
 * The extra buttons of a navigator, stored as the nested stream of its record 54. Its records are
 * kept as they are read.
 */
public class DFormExtButtons extends DObject {

    public DFormExtButtons(DProperty object, String name) {
        super(object, name, 2);
    }

    @Override
    public boolean isDefault() {
        return checkPropOptions(2) && unhandledItems.isEmpty();
    }
}

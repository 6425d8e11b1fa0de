package inform.agent.mtd.obj;

/**
 * The actual point of a search entry, stored as a nested stream. Its records are kept as they are
 * read.
 */
public class DActualPoint extends DObject {

    public DActualPoint(DProperty object, String name) {
        super(object, name, 2);
    }

    @Override
    public boolean isDefault() {
        return checkPropOptions(2) && unhandledItems.isEmpty();
    }
}

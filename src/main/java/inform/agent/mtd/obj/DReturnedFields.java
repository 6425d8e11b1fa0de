package inform.agent.mtd.obj;

/**
 * The fields that a search entry returns, stored as a nested stream. Its records are kept as they
 * are read.
 */
public class DReturnedFields extends DArray {

    public DReturnedFields(DProperty object, String name, DPropertyDouble tableNodeId) {
        super(object, name, 2);
    }

    @Override
    public boolean isEmpty() {
        return super.isEmpty() && unhandledItems.isEmpty();
    }

    @Override
    public boolean isDefault() {
        return super.isDefault() && unhandledItems.isEmpty();
    }
}

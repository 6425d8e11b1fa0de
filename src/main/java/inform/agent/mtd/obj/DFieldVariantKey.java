package inform.agent.mtd.obj;

/**
 * The variant key of an edit, stored as the nested stream of its record 91. Its records are kept
 * as they are read.
 */
public class DFieldVariantKey extends DObject {

    public DFieldVariantKey(DProperty object, String name) {
        super(object, name, 2);
    }

    @Override
    public boolean isDefault() {
        return checkPropOptions(2) && unhandledItems.isEmpty();
    }
}

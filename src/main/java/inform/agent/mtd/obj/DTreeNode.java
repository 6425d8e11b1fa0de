package inform.agent.mtd.obj;

/**
 * The root node settings of a tree, stored as the nested stream of its record 43. Its records are
 * kept as they are read.
 */
public class DTreeNode extends DObject {

    public DTreeNode(DProperty object, String name) {
        super(object, name, 2);
    }

    @Override
    public boolean isDefault() {
        return checkPropOptions(2) && unhandledItems.isEmpty();
    }
}

package inform.agent.mtd.obj;

/**
 * The child nodes of a datamodel node.
 */
public class DDatasources extends DArray {

    public DDatasources(DProperty object) {
        super(object, "datasources", 2);
    }

    /**
     * @return the node with the uid among the children and their descendants, or null
     */
    public DDatamodelNode find(int uid) {
        for (DProperty p : properties) {
            if (p instanceof DDatamodelNode) {
                DDatamodelNode node = ((DDatamodelNode) p).find(uid);
                if (node != null) {
                    return node;
                }
            }
        }
        return null;
    }

    /**
     * A script gives the nodes that the library made; they are attached when assigned to a node
     * of a datamodel.
     */
    @Override
    public DProperty loadScriptArrayItem(Object obj) {
        if (obj instanceof DDatamodelNode) {
            return (DDatamodelNode) obj;
        }
        return super.loadScriptArrayItem(obj);
    }

    /**
     * The owner node's doAssign recreates the child nodes, so the array itself copies nothing.
     */
    @Override
    protected void doAssign(DItem source) {
    }
}

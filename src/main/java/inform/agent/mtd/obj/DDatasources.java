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
     * Appends, under the owner node, a copy of each source node made by the datamodel.
     */
    @Override
    protected void doAssign(DItem source) {
        if (!checkAssignType(source, getClass())) {
            return;
        }
        DDatamodelNode owner = (DDatamodelNode) object;
        for (DProperty p : ((DDatasources) source).properties) {
            if (p instanceof DDatamodelNode) {
                DDatamodelNode sourceNode = (DDatamodelNode) p;
                DDatamodelNode node = owner.getDatamodel().createNode(sourceNode.nodeType.value, owner);
                if (node != null) {
                    node.assign(sourceNode);
                    properties.add(node);
                }
            }
        }
    }
}

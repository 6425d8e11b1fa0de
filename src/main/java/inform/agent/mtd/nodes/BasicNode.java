package inform.agent.mtd.nodes;

import inform.agent.mtd.NodeRecord;
import inform.common.Empty;

/**
 * A node that can hold children: their ids, in order, are set when the tree is built.
 */
public class BasicNode extends Node {

    private double[] children = Empty.doubleArray;

    public BasicNode(NodeRecord record) {
        super(record);
    }

    @Override
    public void setChildrenCache(double[] children) {
        this.children = children;
    }

    public double[] getChildren() {
        return children;
    }
}
